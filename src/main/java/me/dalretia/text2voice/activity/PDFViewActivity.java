/*
 * Shows the PDF named by the "pdf" intent extra in a paging view that fills the whole screen, and
 * closes the pager's adapter when the activity is destroyed.
 */
package me.dalretia.text2voice.activity;

import android.os.Bundle;

import es.voghdev.pdfviewpager.library.PDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;

import me.dalretia.text2voice.base.BaseActivity;

public class PDFViewActivity extends BaseActivity {
    PDFViewPager pdfViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }
    private void initView() {
        String pdf = getIntent().getStringExtra("pdf");
        pdfViewPager = new PDFViewPager(this, pdf);
        setContentView(pdfViewPager);

    }

    /**
     * The adapter is cast to PDFPagerAdapter and closed, so the document the pager opened is
     * released with the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((PDFPagerAdapter) pdfViewPager.getAdapter()).close();
    }
}
