/*
 * HTTPS variant: after the Jigsaw HTTPS server starts, it starts the OTP server with this
 * instance.
 */
import com.dalbetec.otserver.OTPServer;

import org.w3c.jigsaw.daemon.ServerHandlerInitException;
import org.w3c.jigsaw.https.httpsd;

public class otphttpsd extends httpsd {

	public otphttpsd() {
		super();
	}	

	public void start() throws ServerHandlerInitException {
		super.start();
		OTPServer.StartOTPServer(this);		
	}

}
