// Stand-in for QQ open SDK's QzoneShare: the share type value used for Qzone.
package com.tencent.connect.share;

public class QzoneShare {
    public static final int SHARE_TO_QZONE_TYPE_NO_TYPE = 0;
}
