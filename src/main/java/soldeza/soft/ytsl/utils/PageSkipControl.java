/*
 * Maps the URL of the current web page to the URL of the page a back action should open. It tests
 * the input against an ordered chain of page names and returns the base url plus the parent page
 * of the first match. Each match is also stored in the static PageNow, and an input that matches
 * nothing returns that stored value instead, so the answer for an unknown page is whatever the
 * last successful call produced. Both fields are static and unsynchronized, so all callers in the
 * process share one remembered page.
 */
package soldeza.soft.ytsl.utils;

public class PageSkipControl {
    /**
     * Prefix of every URL this class returns; each target page name is appended to it as written,
     * mixed case included.
     */
    static String url="https://www.pages-host.example/Pages/";
    /**
     * Last URL returned by a successful match. It serves as the fallback result and keeps this
     * initial value until some call matches.
     */
    static String PageNow="";
    /**
     * BeforePage must not be null, since contains is called on it, and an empty input matches
     * nothing and returns PageNow. Matching is a substring test, so a full URL with a path or
     * query string still matches: a URL ending in sell02.aspx?id=5 returns url plus
     * TradeOrder.aspx. Some targets, such as MyView.aspx, have no entry of their own, so passing
     * them back in yields the remembered PageNow rather than a further step up.
     */
    public static String PageSkip(String BeforePage)
    {
        // Each needle is lowercased but contains is case-sensitive, so BeforePage must already be
        // lowercase to hit names with capitals. An input ending in auth.aspx matches and returns
        // url plus myview.aspx, while one ending in Auth.aspx falls through to PageNow. Tests run
        // top to bottom and the first hit wins, which matters where one name ends another. An
        // input ending in mylayasidedetail.aspx already contains layasidedetail.aspx, so that
        // earlier test catches it, and it gives the same TranslateList.aspx target.
        if(BeforePage.contains("account_set.aspx".toLowerCase()))
            return  PageNow=url+"PersonCenter.aspx";
        else if (BeforePage.contains("Auth.aspx".toLowerCase()))
            return  PageNow=url+"myview.aspx";
        else if (BeforePage.contains("BindWx.aspx".toLowerCase()))
            return  PageNow=url+"PersonCenter.aspx";
        else if (BeforePage.contains("BindWxInfo.aspx".toLowerCase()))
            return  PageNow=url+"PersonCenter.aspx";
        else if (BeforePage.contains("BindZFB.aspx".toLowerCase()))
            return  PageNow=url+"PersonCenter.aspx";
        else if (BeforePage.contains("BindZFBInfo.aspx".toLowerCase()))
            return  PageNow=url+"PersonCenter.aspx";
        else if (BeforePage.contains("buy01.aspx".toLowerCase()))
            return  PageNow=url+"TradeOrder.aspx";
        else if (BeforePage.contains("buy02.aspx".toLowerCase()))
            return  PageNow=url+"TradeOrder.aspx";
        else if (BeforePage.contains("buy03.aspx".toLowerCase()))
            return  PageNow=url+"TradeOrder.aspx";
        else if (BeforePage.contains("buy04.aspx".toLowerCase()))
            return  PageNow=url+"TradeOrder.aspx";
        else if (BeforePage.contains("compute_power.html".toLowerCase()))
            return  PageNow=url+"ImprovePower.aspx";
        else if (BeforePage.contains("Edit_Address.aspx".toLowerCase()))
            return  PageNow=url+"PersonCenter.aspx";
        else if (BeforePage.contains("Error.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("FruitExchange.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("FruitMoney.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("ImprovePower.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("invatefriend.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("LayasideDetail.aspx".toLowerCase()))
            return  PageNow=url+"TranslateList.aspx";
        else if (BeforePage.contains("MyBuyLayaside.aspx".toLowerCase()))
            return  PageNow=url+"TranslateList.aspx";
        else if (BeforePage.contains("mygrade.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("MyLayasideCollect.aspx".toLowerCase()))
            return  PageNow=url+"TranslateList.aspx";
        else if (BeforePage.contains("MyLayasideDetail.aspx".toLowerCase()))
            return  PageNow=url+"TranslateList.aspx";
        else if (BeforePage.contains("MyQrCode.aspx".toLowerCase()))
            return  PageNow=url+"FruitMoney.aspx";
        else if (BeforePage.contains("MyRedPacket.aspx".toLowerCase()))
            return  PageNow=url+"RedPacketCenter.aspx";
        else if (BeforePage.contains("MyRedPacketDetail.aspx".toLowerCase()))
            return  PageNow=url+"RedPacketCenter.aspx";
        else if (BeforePage.contains("MySuper.aspx".toLowerCase()))
            return  PageNow=url+"PersonCenter.aspx";
        else if (BeforePage.contains("MyTeam.aspx".toLowerCase()))
            return  PageNow=url+"invatefriend.aspx";
        else if (BeforePage.contains("MyWater.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("Notice.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("paizhao_renzheng.aspx".toLowerCase()))
            return  PageNow=url+"Auth.aspx";
        else if (BeforePage.contains("PersonCenter.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("PowerDetail2.aspx".toLowerCase()))
            return  PageNow=url+"ImprovePower.aspx";
        else if (BeforePage.contains("PublishedLayaside.aspx".toLowerCase()))
            return  PageNow=url+"TranslateList.aspx";
        else if (BeforePage.contains("RedPacketCenter.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("RedPacketDetail.aspx".toLowerCase()))
            return  PageNow=url+"RedPacketCenter.aspx";
        else if (BeforePage.contains("Register.aspx".toLowerCase()))
            return  PageNow=url+"Login.aspx";
        else if (BeforePage.contains("release_trade.aspx".toLowerCase()))
            return  PageNow=url+"TradeCenter.aspx";
        else if (BeforePage.contains("ReleaseRedPacket.aspx".toLowerCase()))
            return  PageNow=url+"RedPacketCenter.aspx";
        else if (BeforePage.contains("renwuparket.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("renzheng_result.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("scan.aspx".toLowerCase()))
            return  PageNow=url+"FruitMoney.aspx";
        else if (BeforePage.contains("sell01.aspx".toLowerCase()))
            return  PageNow=url+"TradeOrder.aspx";
        else if (BeforePage.contains("sell02.aspx".toLowerCase()))
            return  PageNow=url+"TradeOrder.aspx";
        else if (BeforePage.contains("sell03.aspx".toLowerCase()))
            return  PageNow=url+"TradeOrder.aspx";
        else if (BeforePage.contains("sell04.aspx".toLowerCase()))
            return  PageNow=url+"TradeOrder.aspx";
        else if (BeforePage.contains("shumu.aspx".toLowerCase()))
            return  PageNow=url+"invatefriend.aspx";
        else if (BeforePage.contains("SubmitLayaside.aspx".toLowerCase()))
            return  PageNow=url+"TranslateList.aspx";
        else if (BeforePage.contains("SuperDetail.aspx".toLowerCase()))
            return  PageNow=url+"FruitExchange.aspx";
        else if (BeforePage.contains("TradeCancelShow.aspx".toLowerCase()))
            return  PageNow=url+"TradeOrder.aspx";
        else if (BeforePage.contains("TradeCenter.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("TradeOrder.aspx".toLowerCase()))
            return  PageNow=url+"TradeCenter.aspx";
        else if (BeforePage.contains("TranslateCenter.aspx".toLowerCase()))
            return  PageNow=url+"invatefriend.aspx";
        else if (BeforePage.contains("TranslateList.aspx".toLowerCase()))
            return  PageNow=url+"MyView.aspx";
        else if (BeforePage.contains("usdt_buy.aspx".toLowerCase()))
            return  PageNow=url+"TradeCenter.aspx";
        else if (BeforePage.contains("usdt_sell.aspx".toLowerCase()))
            return  PageNow=url+"TradeCenter.aspx";
        else if (BeforePage.contains("voucher.aspx".toLowerCase()))
            return  PageNow=url+"TradeOrder.aspx";
        else if (BeforePage.contains("ReUploadHead.aspx".toLowerCase()))
            return  PageNow=url+"PersonCenter.aspx";
        else if (BeforePage.contains("community.aspx".toLowerCase()))
            return  PageNow=url+"Myview.aspx";
        else if (BeforePage.contains("dynamics_detail.aspx".toLowerCase()))
            return  PageNow=url+"community.aspx";
        else if (BeforePage.contains("release_dynamics.aspx".toLowerCase()))
            return  PageNow=url+"community.aspx";
        else if (BeforePage.contains("shenhe.aspx".toLowerCase()))
            return  PageNow=url+"jingshen.aspx";
        else if (BeforePage.contains("help_center.aspx".toLowerCase()))
            return  PageNow=url+"PersonCenter.aspx";
        else if (BeforePage.contains("jingshen.aspx".toLowerCase()))
            return  PageNow=url+"invatefriend.aspx";
        else if (BeforePage.contains("shenqing_daren.aspx".toLowerCase()))
            return  PageNow=url+"jingshen.aspx";
        else if (BeforePage.contains("yaoqing.aspx".toLowerCase()))
            return  PageNow=url+"invatefriend.aspx";
        else
            return PageNow;
    }
}
