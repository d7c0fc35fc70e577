/*
 * Jigsaw HTTP server that, once its own start has finished, starts the OTP server and passes
 * itself in.
 */
import com.dalbetec.otserver.OTPServer;

import org.w3c.jigsaw.daemon.ServerHandlerInitException;
import org.w3c.jigsaw.http.httpd;

public class otphttpd extends httpd {
	public otphttpd() {
		super();
	}	

	public void start() throws ServerHandlerInitException {
		super.start();
		OTPServer.StartOTPServer(this);		
	}

}
