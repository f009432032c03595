package com.selrilia.global.cn.bank;

/**
 * CAUTION: Generated code !
 */
public class DataBindingInfo {
}
