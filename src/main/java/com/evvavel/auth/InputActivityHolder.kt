/*
 * Implementers supply only one read-only Activity; nothing else is required of them.
 */
package com.evvavel.auth

import android.app.Activity

/**
 * 결과 처리 후 닫을 액티비티를 가진 쪽 (FinishActivityAction 이 종료시킨다).
 */
interface InputActivityHolder {
    val inputActivity: Activity
}
