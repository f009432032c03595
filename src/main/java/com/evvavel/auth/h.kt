package com.evvavel.auth

import com.selrilia.global.cn.bank.util.RootCheckerRoutine

/** 숨긴 문자열 복원 */
object h {

    fun IIiIiIiIii(x: Any): String = RootCheckerRoutine.decryptString(x)
}
