package com.selrilia.security.simpleauth.util;

/**
 * SimpleAuth 로그 utility 의 베이스 클래스
 * 
 */
public class SALogUtil {
}
