// Stand-in for the shop's trade SDK (Alibaba Baichuan, which can't be had here): see README.md.
package com.alibaba.baichuan.trade.biz.core.taoke;

/**
 * The affiliate ids the SDK would report; the stand-in reports nothing.
 */
public class AlibcTaokeParams {

    public AlibcTaokeParams(String pid, String unionId, String subPid) {
    }
}
