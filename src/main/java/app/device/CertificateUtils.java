/*
 * Parses an X.509 certificate from a string or stream through a fixed JCE provider, printing the
 * stack trace and returning null on any failure.
 */
package app.device;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateUtils {
	
	/**
	 * Synchronized on the class, so concurrent calls parse one at a time; the string becomes bytes
	 * in the platform default charset, which suits ASCII PEM text.
	 */
	public static synchronized X509Certificate certificateFromString(String pem)
	{
		try {
			ByteArrayInputStream in=new ByteArrayInputStream(pem.getBytes());
		    return CertificateUtils.readCertificate(in, "PrineviaJCE");
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 从输入流读取X.509证书
	 * @param in	证书输入流
	 * @param provider	加密提供程序名称
	 * @return	证书对象，失败返回null
	 */
	public static X509Certificate readCertificate(final InputStream in,String provider) {
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509", provider);
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
			in.close();
			return cert;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
