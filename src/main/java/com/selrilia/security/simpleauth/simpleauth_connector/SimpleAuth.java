package com.selrilia.security.simpleauth.simpleauth_connector;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.selrilia.deviceutil.DeviceUniqueInfo;
import com.selrilia.deviceutil.exception.UniqueIdException;
import com.selrilia.security.simpleauth.CryptoKeyProvider;
import com.selrilia.security.simpleauth.KeyStoreCryptoProvider;
import com.selrilia.security.simpleauth.LocalSessionHolder;
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil;
import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoKeyException;
import com.selrilia.security.simpleauth.message.SACommonClientMessage;
import com.selrilia.security.simpleauth.message.SAMessageUtil;
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType;
import com.selrilia.security.simpleauth.simpleauth_connector.exception.SACertException;
import com.selrilia.security.simpleauth.simpleauth_connector.exception.SAOperatorException;
import com.selrilia.security.simpleauth.simpleauth_connector.operation.SAOperationType;
import com.selrilia.security.simpleauth.simpleauth_connector.operation.SAOperator;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * UI 단과 연계하여 사용하는 Connector로 SimpleAuth engine 처리를 수행한다.
 * 
 */
public class SimpleAuth {

	private static final String LOG_TAG = SACommonClientMessage.decrypt("");

	public static final int EXPIRE_CERT_YEAR_DEFAULT = 2; // 인증서 유효기간 2년
	public final String PREF_KEY_IS_SUPPORT_SIMPLEAUTH = SACommonClientMessage.decrypt("");

	public static final String SIMPLEAUTH_VERSION = SAMessageUtil.decrypt("");
	private Context context;

	// 로그인에 대한 인증 및 검증에 대한 값 처리
	private String uuid;
	public static String ALIAS_SIMPLEAUTH_UNIQUE_ID = SAMessageUtil.decrypt("");

	// server 에 대한 정보
	private String serverAddress;

	// alias 에 대한 정보
	private SAOperator operator;
	private String authType;
	private SAOperationType operationType; // 수행 type

	// 인증서 유효기간(년)
	private int expireCertYear = EXPIRE_CERT_YEAR_DEFAULT;

	public final String FILE_NAME = SAMessageUtil.decrypt("");

	/**
	 * simpleauth 를 지원하는 디바이스 여부를 반환한다.
	 * 
	 * @return
	 */
	public boolean isSupportDevice() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

			return false;
		}

		// 저장된 결과가 없으면 키를 생성하여 보안 하드웨어 지원 여부를 확인하고 저장한다.
		int is_support_simpleauth = getSharedPreferenceInt(context, PREF_KEY_IS_SUPPORT_SIMPLEAUTH, -1);

		if (is_support_simpleauth < 0) {

			PrivateKey privateKey = null;
			CryptoKeyProvider cryptoKeyProvider = new KeyStoreCryptoProvider(SACommonClientMessage.decrypt(""), SAMessageUtil.decrypt(""), context);
			cryptoKeyProvider.generateKeyPair("", EXPIRE_CERT_YEAR_DEFAULT);

			try {
				privateKey = cryptoKeyProvider.getPrivateKey();
			} catch (SASimpleAuthCryptoKeyException e) {
				setIntShare(context, PREF_KEY_IS_SUPPORT_SIMPLEAUTH, 0);

				return false;
			}

			if (SAAliasUtil.isSupportSecureHardware(privateKey)) {
				setIntShare(context, PREF_KEY_IS_SUPPORT_SIMPLEAUTH, 1);
				return true;
			} else {
				setIntShare(context, PREF_KEY_IS_SUPPORT_SIMPLEAUTH, 0);
				return false;
			}
		} else {
			return is_support_simpleauth > 0;
		}
	}

	/**
	 * 등록 및 인증을 수행하는 기본 생성자
	 * 
	 * @param context
	 * @param serverAddress
	 *            : 연결하고자 하는 서버의 주소
	 */
	public SimpleAuth(Context context, String serverAddress) throws UniqueIdException {

		this.context = context;
		DeviceUniqueInfo deviceUniqueInfo = new DeviceUniqueInfo();

		this.uuid = deviceUniqueInfo.getDeviceUniqueId(context, ALIAS_SIMPLEAUTH_UNIQUE_ID).getUniqueId();
		this.serverAddress = serverAddress;
	}

	@SuppressWarnings("unchecked")
	@Deprecated
	public SimpleAuth(Context context, String serverAddress, boolean isBroadMethod) throws UniqueIdException {

		this.context = context;
		DeviceUniqueInfo deviceUniqueInfo = new DeviceUniqueInfo();

		this.uuid = deviceUniqueInfo.getDeviceUniqueId(context, ALIAS_SIMPLEAUTH_UNIQUE_ID).getUniqueId();

		this.serverAddress = serverAddress;
	}

	/**
	 * 초기화 메소드로 SimpleAuth 의 동작 전 수행한다.
	 * 
	 * @param authType
	 *            : 인증 type
	 * @param appId
	 *            : 등록된 service code
	 * @param appId_ver
	 *            : 등록된 service code 에 대한 버젼
	 */
	public void init(String authType, String appId, String appId_ver) {
		
		this.authType = authType;
		operator = new SAOperator(context, serverAddress, appId, appId_ver);
	}

	/**
	 * SharedPreferences 에서 정수형 값을 반환한다.
	 * 
	 * @param cxt
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public int getSharedPreferenceInt(Context cxt, String key, int defaultValue) {

		SharedPreferences prefs = cxt.getSharedPreferences(key, Context.MODE_PRIVATE);

		return prefs.getInt(key, defaultValue);
	}

	/**
	 * 
	 * 등록을 위한 초기화를 수행한다.
	 * 
	 * @return
	 * @throws SAOperatorException
	 */
	public String reg_init_client() throws SAOperatorException {

		String authType = getAuthType();
		String tag = operator.reg_init_client(authType);

		return tag;
	}

	/**
	 * SharedPreferences 에서 정수형 값을 설정한다.
	 * 
	 * @param cxt
	 * @param key
	 * @param value
	 */
	public void setIntShare(Context cxt, String key, int value) {
		SharedPreferences prefs = cxt.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	/**
	 * 서비스에서 SimpleAuth 에 등록한 내역을 삭제한다.
	 * 
	 * @return
	 * @throws SAOperatorException
	 */
	public String unreg_client() throws SAOperatorException {
		return getOperator().unreg_client(getAuthType());
	}

	/**
	 * 지문이 등록되어 있는지 반환한다.
	 */
	public boolean isFingerprintHasEnrolled(Context cxt) {

		try {
			FingerprintManager fingerprintManager = cxt.getSystemService(FingerprintManager.class);
			return fingerprintManager.hasEnrolledFingerprints();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 지문하드웨어가 디바이스에 설치되었는지 반환한다.
	 */
	public boolean isFingerprintHardwareDetected(Context cxt) {
		try {
			FingerprintManager fingerprintManager = cxt.getSystemService(FingerprintManager.class);
			return fingerprintManager.isHardwareDetected();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 인증을 수행한다.
	 * 
	 * @param signedData
	 *            : 서명 데이터
	 * @return => tag 반환
	 * @throws SAOperatorException
	 */
	public String auth_client(String signedData) throws SAOperatorException {
		return getOperator().auth_client(signedData, getUuid(), getAuthType());
	}
	
	/**
	 * 인증키 등록을 요청한다.
	 * 
	 * @param cusno
	 *            : 고객 번호
	 * @param rd
	 * @param signedData
	 *            : 서명 데이터
	 * @param expireCertYear
	 *            : 인증서 유효기간(년)
	 * @return => tag 반환
	 * @throws SAOperatorException
	 */
	public String reg_client(String cusno, String rd, String signedData, int expireCertYear) throws SAOperatorException {
		return getOperator().reg_client(cusno, getUuid(), getAuthType(), rd, signedData, expireCertYear);
	}
	
	/**
	 * 기본 인증서 유효기간으로 인증키 등록을 요청한다.
	 * 
	 * @param cusno
	 *            : 고객 번호
	 * @param rd
	 * @param signedData
	 *            : 서명 데이터
	 * @return => tag 반환
	 * @throws SAOperatorException
	 */
	public String reg_client(String cusno, String rd, String signedData) throws SAOperatorException {
		return getOperator().reg_client(cusno, getUuid(), getAuthType(), rd, signedData, expireCertYear);
	}

	/**
	 * 해당 APP 의 ID를 반환한다.
	 * 
	 * @return
	 */
	public String getAppId() {
		return getOperator().getAppId();
	}

	/**
	 * SimpleAuth 초기화 시 설정한 uuid값을 반환한다.
	 * 
	 * @return
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * 인증을 위한 초기화를 수행한다.
	 * 
	 * @return
	 * @throws SAOperatorException
	 */
	public String auth_init_client() throws SAOperatorException {
		return getOperator().auth_init_client(getUuid(), getAuthType());
	}

	/**
	 * 키 정보 삭제 서명키 및 암호화 모듈에 사용된 키들이 삭제된다.
	 * 
	 * @param keyAlias
	 * @return
	 */
	public boolean clearAlias(String keyAlias) {
		try {
			KeyStore keyStore = KeyStore.getInstance(SACommonClientMessage.decrypt(""));
			keyStore.load(null);
			keyStore.deleteEntry(keyAlias);

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 모든 인증 type 에 대한 키 정보를 삭제한다.
	 * 
	 * @return
	 */
	public boolean clearAllAlias() {
		String serverAlias = getOperator().getAlias();

		Field[] authTypeFields = SAAuthType.class.getDeclaredFields();

		for (Field field : authTypeFields) {
			try {
				String keyAlias = SAAliasUtil.getAlias(serverAlias, (String) field.get(null));

				clearAlias(keyAlias);

			} catch (IllegalArgumentException | IllegalAccessException e) {
				return false;
			}

		}

		return true;
	}

	/**
	 * 해당 서버에 저장된 키에 대한 alias 를 반환한다.
	 * 
	 * @return
	 */
	public String getAlias() {
		String serverAlias = getOperator().getAlias();

		String keyAlias = SAAliasUtil.getAlias(serverAlias, getAuthType());

		return keyAlias;
	}

	/**
	 * 발급된 인증서의 serial number(고객번호)를 반환한다. 실패 시 null 을 반환한다.
	 * 
	 * @return
	 */
	public BigInteger getCusnoInCert() {
		BigInteger serialNumber = null;
		try {
			String serverAlias = getOperator().getAlias();
			String authType = getAuthType();
			String keyAlias = SAAliasUtil.getAlias(serverAlias, authType);

			X509Certificate x509Cert = SAAliasUtil.getCertificate(keyAlias);

			serialNumber = x509Cert.getSerialNumber();

			return serialNumber;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 발급된 인증서와 고객번호를 동일한 값인지 비교 동일할 경우 true 반환한다.
	 * 
	 * @param cusno
	 *            : 고객번호
	 * @return
	 * @throws Exception
	 */
	public boolean isEqualCusNoToCertCusNo(String cusno) throws Exception {
		try {
			String serverAlias = getOperator().getAlias();
			String authType = getAuthType();
			String keyAlias = SAAliasUtil.getAlias(serverAlias, authType);

			X509Certificate x509Cert = SAAliasUtil.getCertificate(keyAlias);

			BigInteger certSerialNumber = x509Cert.getSerialNumber();

			LocalSessionHolder localSessionHolder = new LocalSessionHolder(SAMessageUtil.decrypt(""), context);
			PrivateKey privateKey = localSessionHolder.getPrivateKey();
			String plainCusno = localSessionHolder.decryptWithKey(cusno, privateKey);
			BigInteger cusnoNumber = new BigInteger(plainCusno);

			if (certSerialNumber.equals(cusnoNumber)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * 발급된 인증서에 고객번호가 있는지 비교 동일할 경우 true
	 * 
	 * @return boolean
	 */
	public boolean isExistCusNoInCert() {

		try {
			String serverAlias = getOperator().getAlias();
			String authType = getAuthType();
			String keyAlias = SAAliasUtil.getAlias(serverAlias, authType);

			X509Certificate x509Cert = SAAliasUtil.getCertificate(keyAlias);

			if (x509Cert != null && x509Cert.getSerialNumber() != null)
				return true;
			else
				return false;
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * 현재 SimpleAuth 가 동작과 관련된 수행 type 을 반환한다.
	 * 
	 * @return
	 */
	public SAOperationType getSAOperationType() {
		return operationType;
	}

	/**
	 * 현재 SimpleAuth 의 동작과 관련된 인증 type 을 반환한다.
	 * 
	 * @return
	 */
	public String getAuthType() {
		return authType;
	}

	/**
	 * 현재 SimpleAuth 의 동작과 관련된 객체를 반환한다.
	 * 
	 * @return
	 */
	private SAOperator getOperator() {
		return operator;
	}

	/**
	 * 서명 데이터를 검증한다.
	 * 
	 * @param plainText
	 * @return 검증된 결과를 반환한다.
	 * @throws SAOperatorException
	 */
	public boolean verify(String plainText) throws SAOperatorException {
		String serverAlias = getOperator().getAlias();

		boolean result = SAAliasUtil.verify(serverAlias, getAuthType(), plainText);

		return result;
	}

	public Date getCertExpireDate() throws SACertException {
		Date result = null;
		if (getOperator() != null) {
			result = getOperator().getCertExpireDate();
		}

		return result;
	}
	
	/**
	 * 해당 key alias 값이 존재하는지 확인
	 * @return 전달 받은 key alias 존재한다면 return true
	 */
	public boolean isAliasExist(String alias) {
		String serverAlias = getOperator().getAlias();

		String keyAlias = SAAliasUtil.getAlias(serverAlias, alias);
		return SAAliasUtil.isAliasExist(keyAlias);
	}
}
