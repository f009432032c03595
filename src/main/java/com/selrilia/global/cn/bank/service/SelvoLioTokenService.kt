/*
 * Declares the service class by subclassing the library SelvoLioTokenService, adding no members.
 */
package com.selrilia.global.cn.bank.service

class SelvoLioTokenService : syvitec.selvolio.service.SelvoLioTokenService()
