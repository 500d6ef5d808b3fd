/*
 * A distinct CertificateException subtype, built with or without a message.
 */
package so.rmi.security;

import java.security.cert.CertificateException;

public class ContinueException extends CertificateException {
	private static final long serialVersionUID = -6017853596847467556L;

	public ContinueException() {
	}

	public ContinueException(String msg) {
		super(msg);
	}

}
