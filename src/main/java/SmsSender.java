/*
 * Sends one text message on its own thread. configure stores the trimmed number and text, and run
 * reports progress in status: 0 ready, 1 sending, 2 done, 3 failed.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Send a text message of arbitray content to a cell phone number.
 */
public final class SmsSender extends Thread {
	public int status = 0;
	private String address;
	private String message;
	/**
	 * run clears this on entry, so cancel only prevents the send if called after run starts and
	 * before the send check.
	 */
	private boolean cancelled = false;

	public SmsSender() {
		status = 0;
	}

	public final void configure(String address, String message) {
		this.address = address.trim();
		this.message = message.trim();
		status = 0;
	}

	public final void run() {
		status = 1;
		cancelled = false;

		MessageConnection mc = null;

		try {
			String url = "sms://" + address;
			System.out.println("url:" + url + "   message:" + message);

			mc = (MessageConnection) Connector.open(url, Connector.WRITE, true);

			TextMessage txtmessage = (TextMessage) mc
					.newMessage(MessageConnection.TEXT_MESSAGE);
			txtmessage.setPayloadText(message);

			if (!cancelled)
				mc.send(txtmessage);

			status = 2;
		} catch (Exception e) {
			status = 3;
			System.out.println(e.toString());
		} finally {
			// The connection is closed whether sending succeeded or threw.
			if (mc != null)
				try {
					mc.close();
				} catch (Exception f) {
					System.out.println(f.toString());
				}
		}
	}

	public final void cancel() {
		cancelled = true;
	}

}
