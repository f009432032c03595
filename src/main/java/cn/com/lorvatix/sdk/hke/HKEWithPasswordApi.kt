package cn.com.lorvatix.sdk.hke

/**
 * The password API is HKEApi itself: the same singleton, initialize / getInstance and requests,
 * with the pin-taking members (setPassword, signMessageWithBusinessMessage with the business message).
 */
typealias HKEWithPasswordApi = HKEApi
