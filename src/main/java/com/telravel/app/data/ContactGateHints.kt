/*
 * Builds the Chinese hint texts for a quota shortage and for a failed unlock, keyed on HTTP status
 * and server message keywords.
 */
package com.telravel.app.data

const val QUOTA_SHORTAGE_HINT =
    "到结伴客小程序「我的 → 邀请好友」，邀请新朋友得额度；也可以在「我的 → 会员中心」开通会员 —— 会员不扣额度、可直接发起聊天。"

fun quotaShortageText(balance: Int, cost: Int): String =
    "额度不足（你有 $balance 点，解锁 TA 需要 $cost 点）。$QUOTA_SHORTAGE_HINT"

/** 解锁失败时按 HTTP 状态码与业务文案给出中文提示。 */
internal fun unlockErrorText(e: ContactGateHttpException): String {
    val quotaShort = e.bizMessage.contains("沟通额度不足")
    val needUnlock = e.bizMessage.contains("解锁后可查看")
    // Order matters: a 403 with the shortage keyword wins over a plain 403, and needUnlock matches
    // at any status, even httpCode 0.
    return when {
        e.httpCode == 403 && quotaShort -> "额度不足。$QUOTA_SHORTAGE_HINT"
        e.httpCode == 403 || needUnlock -> "还不能给对方发消息。可以到小程序开通会员，或等对方先联系你。"
        e.httpCode == 409 -> "今天的次数已经用完了，明天再来。"
        e.httpCode == 400 ->
            if (e.bizMessage.contains("不能对自己")) "不能给自己打招呼。" else "请求不对，稍后再试。"
        else -> "没能解锁，稍后再试。"
    }
}
