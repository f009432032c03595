package com.evvavel.auth

class NoopAction : (() -> Unit) {
    override fun invoke() {
        // 아무것도 하지 않음
    }
}
