// Stand-in for the shop's trade SDK (Alibaba Baichuan, which can't be had here): see README.md.
package com.alibaba.baichuan.trade.biz.applink.adapter;

public enum AlibcFailModeType {
    AlibcNativeFailModeJumpDOWNLOAD
}
