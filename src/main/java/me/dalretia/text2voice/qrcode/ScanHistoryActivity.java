package me.dalretia.text2voice.qrcode;

/**
 * 扫描记录: the codes that QRCodeActivity stored from the scanner.
 */
public class ScanHistoryActivity extends QRCodeHistoryActivity {

    @Override
    protected String scanType() {
        return "scanHistory";
    }

    @Override
    protected String title() {
        return "扫描记录";
    }
}
