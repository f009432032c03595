package com.selrilia.security.simpleauth.simpleauth_connector.operation;

/**
 * SimpleAuth 의 수행 type
 * 
 */
public enum SAOperationType {
}
