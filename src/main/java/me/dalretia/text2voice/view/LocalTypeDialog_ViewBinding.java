/*
 * Binds a LocalTypeDialog to its views through ButterKnife. The constructor finds the RecyclerView
 * and the selection text view under a root view, stores the recycler view on the dialog and routes
 * debounced clicks on the text view to onClickSelected. unbind undoes both steps once.
 */
package me.dalretia.text2voice.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.dalretia.text2voice.R;

public class LocalTypeDialog_ViewBinding implements Unbinder {
  private LocalTypeDialog target;

  private View view7f090656;

  public LocalTypeDialog_ViewBinding(LocalTypeDialog target) {
    // The window's decor view is the lookup root. Both lookups are required and throw if an id is
    // absent, so the dialog's content must already hold these views.
    this(target, target.getWindow().getDecorView());
  }

  public LocalTypeDialog_ViewBinding(final LocalTypeDialog target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.tv_selected, "method 'onClickSelected'");
    view7f090656 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSelected(p0);
      }
    });
  }

  @Override
  public void unbind() {
    LocalTypeDialog target = this.target;
    // The first call nulls target, so a second unbind throws instead of clearing the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;

    // The click view is kept in this field only so that its listener can be detached here.
    view7f090656.setOnClickListener(null);
    view7f090656 = null;
  }
}
