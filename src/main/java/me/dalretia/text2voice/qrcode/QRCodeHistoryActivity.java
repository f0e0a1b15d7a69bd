/*
 * Lists the stored codes of one scanType from DBManager and reloads them on every onResume, so
 * rows changed elsewhere show when the screen returns. Subclasses pick the rows and the title by
 * overriding scanType and title, which onCreate and load call. A tap passes the row's fields as
 * extras to QRCodeDetailActivity. A long press asks for confirmation, deletes the row and reloads.
 * The database manager opened in onCreate is closed in onDestroy.
 */
package me.dalretia.text2voice.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.QRCodeAdapter;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.QCode;

/**
 * 生成记录: the codes made here, newest first, from table qrcode. A tap shows one, a long press
 * deletes it. ScanHistoryActivity lists the scans the same way.
 */
public class QRCodeHistoryActivity extends BaseActivity implements QRCodeAdapter.OnRecyclerViewItemClickListener,
        QRCodeAdapter.OnRecyclerViewItemLongClickListener {

    /**
     * The adapter holds this same list, so load refills it in place and then notifies the adapter.
     */
    private final ArrayList<QCode> list = new ArrayList<>();
    private QRCodeAdapter adapter;
    private TextView tv_empty;
    private DBManager dbManager;

    /**
     * Hook for subclasses; its value is the scanType filter passed to getAllQRCode.
     */
    protected String scanType() {
        return TextQRCodeActivity.MAKE_HISTORY;
    }

    protected String title() {
        return "生成记录";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_history);
        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setTitle(title());
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        tv_empty = find(R.id.tv_empty);
        RecyclerView rv_list = find(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new QRCodeAdapter(this, list);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        rv_list.setAdapter(adapter);
        dbManager = new DBManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        list.clear();
        list.addAll(dbManager.getAllQRCode(scanType()));
        adapter.notifyDataSetChanged();
        // The empty hint follows the list after every load, including after a delete removes the
        // last row.
        tv_empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Guards against -1, the position RecyclerView reports for a row that is no longer bound.
        if (position < 0) {
            return;
        }
        QCode qCode = list.get(position);
        Intent intent = new Intent(this, QRCodeDetailActivity.class);
        intent.putExtra("scanType", qCode.getScanType());
        intent.putExtra("type", qCode.getType());
        intent.putExtra("time", qCode.getTime());
        intent.putExtra("content", qCode.getContent());
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        if (position < 0) {
            return;
        }
        // The row object is captured now, so the dialog deletes this entry even if positions shift
        // before the button is pressed.
        final QCode qCode = list.get(position);
        new AlertDialog.Builder(this)
                .setMessage("删除这条记录？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> {
                    dbManager.deleteQRCode(qCode);
                    load();
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy, so nothing may query dbManager after this point.
        dbManager.closeDB();
    }
}
