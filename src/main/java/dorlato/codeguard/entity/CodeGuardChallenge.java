/*
 * Holds the state of one challenge exchange. It keeps the app identity fields, which are set at
 * construction or by setInit. setChallenge splits the server's challenge string into challenge,
 * rule, an optional X.509 certificate and an optional check list, and the object also carries
 * extra name/value parameters and an optional device location. setChallenge must run before encode
 * or any reader of challenge and rule, because those fields stay null until then. encode returns
 * only the challenge text, and the location getters join coordinates with "##" separators.
 */
package dorlato.codeguard.entity;

import android.location.Location;

import dorlato.codeguard.util.Base64;
import dorlato.codeguard.util.BtwLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.TreeMap;

public class CodeGuardChallenge {
	private static final String TAG = "CodeGuardChallenge";
	
	public String challenge;
	public String rule;
	public String pid;
	
	public String appInfo;
	public String appName;
	public String versionName;
	
	public String rcl = "";
	public String eng_version = "0.0";
	
	public String osCheckList;
	public String deviceStatus;
	
	public String certInfo;
	private TreeMap params;
	
	private X509Certificate serverCert;
	
	private Location location;
	
	public CodeGuardChallenge(String appName, String versionName, String pid) {
		this.appName = appName;
		this.versionName = versionName;
		// appInfo joins name and version with "::", e.g. "App" and "1.2" give "App::1.2"; setInit
		// repeats this so both paths yield the same format.
		this.appInfo = appName+"::"+versionName;
		this.pid = pid;
	}
	
	public void setInit(String appName, String versionName, String pid) {
		this.appName = appName;
		this.versionName = versionName;
		this.appInfo = appName+"::"+versionName;
		this.pid = pid;
	}
	
	public void setChallenge(String challenge) {
		// split drops trailing empty strings, so "abc::rule::" gives two tokens and takes the
		// two-part branch; a single token leaves every field unchanged.
		String[] tokens = challenge.split("::");
        if (tokens.length == 2) {
        	// challenge::rule
        	this.challenge = tokens[0];
        	this.rule = tokens[1];
        } else if (tokens.length >= 3) {
        	// challenge::rule::certInfo[::osCheckList]
        	this.challenge = tokens[0];
        	this.rule = tokens[1];
        	
            // Any failure while decoding or parsing the certificate is swallowed, so certInfo may
            // be set while serverCert stays null; the osCheckList step below still runs.
            try {
            	CertificateFactory certForX509;
            	certForX509 = CertificateFactory.getInstance("X.509");
            	
            	this.certInfo = tokens[2];
            	
    			// Base64.decode returns null when the length is not a multiple of four, which
    			// makes the stream constructor throw and lands in the catch.
    			byte[] bt = Base64.decode(tokens[2]);
            	InputStream cis = new ByteArrayInputStream(bt);
            	
            	serverCert = (X509Certificate) certForX509.generateCertificate(cis);
            	BtwLog.i("CodeGuard Server Cert: " + serverCert.getSubjectDN().toString()
            			+ "(SN:" + serverCert.getSerialNumber().toString(16) + " NotAfter: " + serverCert.getNotAfter() + ")");
                
            } catch (Exception e) {
            }
            
            // Tokens beyond the fourth are ignored; with exactly three tokens osCheckList keeps
            // its previous value.
            if (tokens.length == 4) {
            	// challenge::rule::certInfo::osCheckList
            	this.osCheckList = tokens[3];
            }
        }
	}
    
	public void addParam(String paramName, String paramValue)  {
        // The map is created on first use; TreeMap keeps names sorted, and a repeated name
        // overwrites the earlier value.
        if(params == null) {
        	params = new TreeMap();
        }
        params.put(paramName, paramValue);
    }
	
	public String getAppInfo() { return this.appInfo; }
	
	public String encode() {
		StringBuffer sb = new StringBuffer();
		
		// With no challenge set the result is the empty string, never null.
		if (challenge != null) sb.append(challenge);
		
		String en = sb.toString();
		
		BtwLog.d("encoded value: " + en);
		return en;
	}
	
	public void setLocation(Location location) {
		this.location = location;
	}
	
	public String getLocationInfo(String order) {
		// The order text follows the coordinates, e.g. 37.5, 127.0 and "1" give "37.5##127.0##1";
		// without a location only the order text is returned.
		if (this.location != null)
			return location.getLatitude() +"##"+ location.getLongitude() +"##"+ order;
		else
			return ""  + order;
	}
	
	public String getLocationInfo() {
		if (this.location != null)
			return location.getLatitude() +"##"+ location.getLongitude() ;
		else
			return "";
	}
	
	
}
