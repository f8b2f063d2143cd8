/*
 * Supplies a fixed, in-memory list of 40 trending news headlines that are written directly in
 * code, with no network, file or database access. The object holds no state, and every call to
 * getHotNewsList builds a new list of HotNews values in the order they appear below. In each entry
 * the id and rank match and run from 1 to 40, so position, id and rank line up: index i holds id
 * and rank i + 1. Many entries share the same url, so url cannot tell two entries apart; only id
 * or rank is unique here.
 */
package com.calnolia.xtplushpaper.data

/**
 * As a Kotlin object this is a single instance that needs no construction or setup, so callers use
 * HotNewsData.getHotNewsList() directly. It has no fields, and calls do not depend on one another
 * or on call order. Each call returns the same 40 entries, and no call can change what a later
 * call returns.
 */
object HotNewsData {
    /**
     * Returns all 40 entries in ascending rank order, so callers can take the top N without
     * sorting. For example, take(5) gives ranks 1 to 5, and take(100) gives all 40 entries because
     * take stops at the end of the list. The result is never null or empty, and the titles do not
     * depend on the current date or any outside input.
     */
    fun getHotNewsList(): List<HotNews> {
        // listOf builds a read-only List, so a caller that wants to reorder, filter in place or
        // add entries must copy it first, for example with toMutableList(). Building the list
        // inside the function rather than storing it in a val means every call creates all 40
        // HotNews objects again. When adding or removing an entry, keep id and rank matching the
        // entry's position in the list; otherwise a caller that treats position as rank gets the
        // wrong entry. For example, a new final entry would use id = 41 and rank = 41.
        return listOf(
            HotNews(
                id = 1,
                title = "《韩国国家网络中心火灾致多项线上政府服务中断，李在明道歉》",
                url = "http://m.hxnews.com/news/gj/",
                rank = 1
            ),
            HotNews(
                id = 2,
                title = "《美国俄勒冈州和波特兰市起诉特朗普政府非法部署国民警卫队》",
                url = "http://m.hxnews.com/news/gj/",
                rank = 2
            ),
            HotNews(
                id = 3,
                title = "《美国密歇根州教堂枪击事件致2死8伤，枪手被击毙》",
                url = "http://m.hxnews.com/news/gj/",
                rank = 3
            ),
            HotNews(
                id = 4,
                title = "《台风博罗依登陆越南，部分地区断电断网》",
                url = "http://m.hxnews.com/news/gj/",
                rank = 4
            ),
            HotNews(
                id = 5,
                title = "《韩国面向中国团体游客免签入境政策今起试行》",
                url = "http://m.hxnews.com/news/gj/",
                rank = 5
            ),
            HotNews(
                id = 6,
                title = "《俄外长拉夫罗夫：俄罗斯支持巴西和印度申请入常》",
                url = "https://5g.zgm.cn/content/68d9ce399a6ce",
                rank = 6
            ),
            HotNews(
                id = 7,
                title = "《英国外交大臣暗示加沙和平协议接近达成》",
                url = "https://5g.zgm.cn/content/68d9ce399a6ce",
                rank = 7
            ),
            HotNews(
                id = 8,
                title = "《伊朗高官警告：伊朗将对以色列任何袭击行动予以坚决反击》",
                url = "https://5g.zgm.cn/content/68d9ce399a6ce",
                rank = 8
            ),
            HotNews(
                id = 9,
                title = "《日媒民调显示自民党总裁候选人高市和小泉支持率领先》",
                url = "https://m.cngold.org/forex/xw10103365.html",
                rank = 9
            ),
            HotNews(
                id = 10,
                title = "《时隔两年半，伊拉克恢复从库区向土耳其出口原油》",
                url = "https://5g.zgm.cn/content/68d9ce399a6ce",
                rank = 10
            ),
            HotNews(
                id = 11,
                title = "《扎波罗热核电站：已连续多日启用备用电源，电站情况可控》",
                url = "http://m.hxnews.com/news/gj/",
                rank = 11
            ),
            HotNews(
                id = 12,
                title = "《伊朗外长致函多国：英法德美的主张毫无根据、完全无效》",
                url = "http://news.haiwainet.cn/world/",
                rank = 12
            ),
            HotNews(
                id = 13,
                title = "《哥伦比亚总统：联合国总部不应留在纽约》",
                url = "http://news.haiwainet.cn/world/",
                rank = 13
            ),
            HotNews(
                id = 14,
                title = "《波兰与白俄罗斯边境路障已拆除，口岸重新开放通行》",
                url = "http://news.haiwainet.cn/world/",
                rank = 14
            ),
            HotNews(
                id = 15,
                title = "《美联储主席鲍威尔：关税推高商品价格，为保就业而降息》",
                url = "http://news.haiwainet.cn/world/",
                rank = 15
            ),
            HotNews(
                id = 16,
                title = "《美媒：卡塔尔要以色列道歉》",
                url = "http://news.haiwainet.cn/world/",
                rank = 16
            ),
            HotNews(
                id = 17,
                title = "《俄外交部：联合国安理会无力阻止在加沙的大屠杀令人遗憾》",
                url = "http://news.haiwainet.cn/world/",
                rank = 17
            ),
            HotNews(
                id = 18,
                title = "《黎巴嫩真主党领导人向沙特喊话》",
                url = "http://news.haiwainet.cn/world/",
                rank = 18
            ),
            HotNews(
                id = 19,
                title = "《墨西哥政府称该国公民在美鳄鱼恶魔岛遭虐待》",
                url = "http://news.haiwainet.cn/world/",
                rank = 19
            ),
            HotNews(
                id = 20,
                title = "《美国务院批准向波兰出售标枪导弹系统》",
                url = "http://news.haiwainet.cn/world/",
                rank = 20
            ),
            HotNews(
                id = 21,
                title = "《约旦和卡塔尔强调政治解决地区危机》",
                url = "http://news.haiwainet.cn/world/",
                rank = 21
            ),
            HotNews(
                id = 22,
                title = "《联合国：过去两天加沙地带超4万人被迫流离失所》",
                url = "http://news.haiwainet.cn/world/",
                rank = 22
            ),
            HotNews(
                id = 23,
                title = "《伊朗核问题局势升级，联合国对伊朗制裁已正式恢复》",
                url = "http://m.toutiao.com/group/7555148586275602996/?upstream_biz=doubao",
                rank = 23
            ),
            HotNews(
                id = 24,
                title = "《欧盟宣布立即重新实施所有对伊朗核相关制裁》",
                url = "http://m.toutiao.com/group/7555148586275602996/?upstream_biz=doubao",
                rank = 24
            ),
            HotNews(
                id = 25,
                title = "《伊朗召回驻英法德大使磋商，并警告将采取严厉措施回应》",
                url = "http://m.toutiao.com/group/7555148586275602996/?upstream_biz=doubao",
                rank = 25
            ),
            HotNews(
                id = 26,
                title = "《特朗普：如果政府不得不关门，那就关门》",
                url = "https://m.cngold.org/forex/xw10103365.html",
                rank = 26
            ),
            HotNews(
                id = 27,
                title = "《美国副总统万斯称美国正考虑向乌克兰提供战斧导弹》",
                url = "https://m.cngold.org/forex/xw10103365.html",
                rank = 27
            ),
            HotNews(
                id = 28,
                title = "《哈马斯同意美国提出的加沙停火方案，但称尚未收到新的停火提案》",
                url = "https://m.cngold.org/forex/xw10103365.html",
                rank = 28
            ),
            HotNews(
                id = 29,
                title = "《伊朗拒绝美国提出的用全部浓缩铀换取对伊三个月制裁暂缓期的要求》",
                url = "https://m.cngold.org/forex/xw10103365.html",
                rank = 29
            ),
            HotNews(
                id = 30,
                title = "《印度南部政治集会发生踩踏事件至少36人死亡，莫迪发文哀悼》",
                url = "https://m.cngold.org/forex/xw10103365.html",
                rank = 30
            ),
            HotNews(
                id = 31,
                title = "《哥伦比亚总统遭美国撤销签证》",
                url = "http://m.toutiao.com/group/7555041241596019238/?upstream_biz=doubao",
                rank = 31
            ),
            HotNews(
                id = 32,
                title = "《特朗普21点中东和平计划详细披露》",
                url = "http://m.toutiao.com/group/7555041241596019238/?upstream_biz=doubao",
                rank = 32
            ),
            HotNews(
                id = 33,
                title = "《泽连斯基称有匈牙利无人机在乌活动》",
                url = "http://m.toutiao.com/group/7555041241596019238/?upstream_biz=doubao",
                rank = 33
            ),
            HotNews(
                id = 34,
                title = "《印度南部集会踩踏事件已致39人死亡》",
                url = "http://m.toutiao.com/group/7555041241596019238/?upstream_biz=doubao",
                rank = 34
            ),
            HotNews(
                id = 35,
                title = "《伊朗称成功渗透以色列核研究设施》",
                url = "https://c.m.163.com/news/a/KAAM22EO05508U92.html",
                rank = 35
            ),
            HotNews(
                id = 36,
                title = "《泽连斯基联大发言：唯有武器决定国家存亡》",
                url = "https://c.m.163.com/news/a/KAAM22EO05508U92.html",
                rank = 36
            ),
            HotNews(
                id = 37,
                title = "《美媒：特朗普承诺不允许以色列吞并西岸》",
                url = "https://c.m.163.com/news/a/KAAM22EO05508U92.html",
                rank = 37
            ),
            HotNews(
                id = 38,
                title = "《巴西总统悼念北京大学教授俞孔坚》",
                url = "https://c.m.163.com/news/a/KAAM22EO05508U92.html",
                rank = 38
            ),
            HotNews(
                id = 39,
                title = "《欧盟宣布10月起重启对伊朗核相关全部制裁》",
                url = "https://m.sohu.com/a/939769623_120765542/",
                rank = 39
            ),
            HotNews(
                id = 40,
                title = "《阿富汗东部6.0级地震已致812人死亡》",
                url = "https://m.sohu.com/a/939769623_120765542/",
                rank = 40
            )
        )
    }
}
