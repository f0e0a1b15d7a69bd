// Stand-in for Alibaba NUI SDK's KwsResult: a wake-word result; the stand-in never has one.
package com.alibaba.idst.nui;

public class KwsResult {
}
