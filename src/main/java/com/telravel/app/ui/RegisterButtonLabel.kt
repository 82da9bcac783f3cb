/*
 * Picks the register button's label from the login state, the gathering's status and whether it is
 * full.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telravel.app.data.Gathering
import com.telravel.app.data.Session

@Composable
internal fun RowScope.RegisterButtonLabel(session: Session, cur: Gathering, full: Boolean) {
    // Branches are checked in order, so login comes before status, and any listed status comes
    // before full. For example, a full, cancelled gathering shows 这场已取消.
    val txt = when {
        !session.loggedIn -> "登录后报名"
        cur.status == "cancelled" -> "这场已取消"
        cur.status == "completed" -> "这场已结束"
        cur.status == "in_progress" -> "已经开始了"
        cur.status == "draft" -> "还没发布"
        full -> "已满员"
        else -> "我要报名"
    }
    Text(txt)
}
