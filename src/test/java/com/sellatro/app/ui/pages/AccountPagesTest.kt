/*
 * Drives MainActivity's account-side pages with the screen helpers from MainActivityScreen. Each
 * test opens a route, acts on visible text and waits for a text that marks the result. It then
 * reads the server side directly through ReferralClient, AuthClient, AccountStore or Entitlement,
 * so both the UI and the stored state are confirmed.
 */
package com.sellatro.app.ui.pages

import android.content.Intent
import com.sellatro.app.BuildConfig
import com.sellatro.app.MainActivityScreen
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.Entitlement
import com.sellatro.app.store.ReferralClient
import com.sellatro.app.store.StubSession
import com.sellatro.app.ui.AppRoute
import com.sellatro.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Account, membership, invite and support pages from MainActivity, signed in against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class AccountPagesTest : MainActivityScreen() {
    @Test
    fun accountTabRowsReachEachPageAndBack() {
        open(null)
        click("使用技巧"); await("九宫格与全键盘切换")
        back(); await("账户")
        click("账户")
        // 按键音效与震动 marks the account tab; every loop turn starts and ends on it.
        await("按键音效与震动")
        val pages = listOf("升级会员" to "官网实时价", "方案对比" to "版本对比", "用量额度" to "说写额度", "卡包" to "我的卡包",
            "邀请好友" to "我的邀请码", "绑定邮箱" to "绑定邮箱", "帮助中心" to "帮助中心", "意见反馈" to "我们会看每一条", "关于" to "更新日志")
        for ((row, page) in pages) {
            click(row)
            // Waiting for the marker to vanish matters because some pages (绑定邮箱, 帮助中心) show their
            // row's own label, so awaiting the page text alone would pass on the tab itself.
            await("按键音效与震动", gone = true)
            await(page)
            back()
            await("按键音效与震动")
        }
        // Sub-pages one step further: release notes from About, records from Invite.
        open(AppRoute.About.path); await("更新日志"); click("更新日志"); await("最新更新")
        open(AppRoute.InviteRecords.path)
        await("还没有好友接受邀请")
    }

    @Test
    fun inviteShowsMyCodeAndBindsAFriendsCodeOnce() {
        // The friend signs in only to obtain a code. It is then logged out so that open can sign
        // in as ada.
        val friend = s.signIn("friend@example.com")
        val friendCode = ReferralClient.overview(friend.accessToken).code
        AccountStore.logout(ctx)
        open(AppRoute.Invite.path, "ada@example.com")
        val mine = ReferralClient.overview(AccountStore.token(ctx)).code
        await(mine)
        // The code on screen must match both the server's overview and the locally cached copy.
        assertEquals(mine, AccountStore.getInviteCode(ctx))

        type(0, friendCode)
        click("提交")
        await("已绑定friend的邀请码")
        // A second submit is refused, and the friend still counts a single invitee below.
        click("提交")
        await("已经绑定过邀请码")
        assertEquals(1, ReferralClient.overview(friend.accessToken).friends.size)
    }

    @Test
    fun feedbackIsRefusedEmptySubmittedListedAndDeleted() {
        open(AppRoute.Feedback.path)
        await("提交反馈")
        click("提交反馈")
        // An empty field shows the prompt instead of sending anything.
        await("先写点什么再提交")

        type(0, "长按空格没反应")
        click("提交反馈")
        await("已收到，谢谢反馈")
        await("我的反馈")
        val token = AccountStore.token(ctx)
        // myFeedback returns a pair whose first part is the list; exactly one entry with the typed
        // text is expected.
        assertEquals("长按空格没反应", AuthClient.myFeedback(token).first.single().content)

        click("长按空格没反应")
        click("删除")
        await("已删除")
        assertFalse(shows("长按空格没反应"))
        assertTrue(AuthClient.myFeedback(token).first.isEmpty())
    }

    @Test
    fun cardRedeemGetsTheUnpaidErrorAndQuotaShowsTheFreeLimit() {
        open(AppRoute.CardWallet.path)
        await("兑换卡密后，会员卡会出现在这里")
        type(0, "ABCD-EFGH")
        click("兑换卡密")
        await("兑换码无效或已被使用")
        // A rejected redemption leaves the tier at free.
        assertEquals("free", Entitlement.tier(ctx))

        open(AppRoute.Quota.path)
        await("已用 0 / ${StubServer.FREE_WEEKLY_CHARS} 字")
    }

    @Test
    fun updateCheckFindsTheNewerReleaseAndInstallsItOrReportsUpToDate() {
        open(AppRoute.About.path)
        await("立即检查更新")
        assertFalse(shows("发现新版本"))
        click("立即检查更新")
        await("已是最新版本。")

        s.close()
        // The new session reports a release one above the installed VERSION_CODE, which is what
        // makes the page offer an update.
        s = StubSession(ctx, release = BuildConfig.VERSION_CODE + 1)
        open(AppRoute.About.path)
        await("发现新版本")
        click("下载并安装")
        // The download has to finish before the install intent starts, hence the wait.
        idle(500)
        val install = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun cardWalletShowsTheCurrentMembershipAndAProAccountsDaysLeft() {
        open(AppRoute.CardWallet.path)
        await("当前权益"); await("免费")
        // billing answers unpaid; only a test makes the account Pro, here for ten days less a minute
        s.stub.account("ada@example.com")!!.apply { tier = "pro"; expiresAt = java.time.Instant.ofEpochMilli(System.currentTimeMillis() + 10 * 86_400_000L - 60_000).toString() }
        Entitlement.refresh(ctx)
        // Less than ten full days remain, so 10 shows only if the page counts a part day as a
        // whole one.
        await("PRO 剩10天")
    }
}
