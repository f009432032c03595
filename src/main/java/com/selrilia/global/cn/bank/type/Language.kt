/*
 * Two-value enum whose declaration order gives PRIMARY ordinal 0 and SECONDARY ordinal 1.
 */
package com.selrilia.global.cn.bank.type

/**
 * 앱 표시 언어: 설정 JSON 의 어느 섹션에서 문구를 읽을지 정한다.
 */
enum class Language {
    PRIMARY, SECONDARY
}
