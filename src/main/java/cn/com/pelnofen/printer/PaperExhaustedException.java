/*
 * Unchecked exception thrown by Printer's status check when the sensor reports no paper; each
 * constructor passes its arguments straight to RuntimeException.
 */
package cn.com.pelnofen.printer;

/**
 * Being unchecked, it escapes every print method that checks status without appearing in their
 * signatures.
 */
public class PaperExhaustedException extends RuntimeException {

	private static final long serialVersionUID = 7202244469374777891L;

	public PaperExhaustedException() {
		super();
	}
	
	public PaperExhaustedException(String detailMessage) {
		super(detailMessage);
	}
	
	public PaperExhaustedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public PaperExhaustedException(Throwable throwable) {
		super(throwable);
	}
}
