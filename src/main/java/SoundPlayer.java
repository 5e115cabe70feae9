/*
 * Plays or preloads one sound resource at a time, starting a new thread for each request. play
 * matches the requested MIME type to one the device supports and drops the current player only
 * when a different resource is asked for. run then reuses that player or opens a new one from the
 * class path. loadedLocator and loadedType record what the player holds, so repeating a sound
 * restarts it without reloading. preload sets a flag that run clears, making that request only
 * realize and prefetch. play, preload and run hold the lock, so a request waits for the player
 * that an earlier one is opening or starting.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {

	private String loadedLocator = "";
	private String loadedType = "";
	private String pendingLocator = "";

	private Player player = null;
	private Thread playerThread = null;

	private String mimeType = "audio/x-wav";
	private boolean preloadOnly = false;
	private boolean gcOnRelease = true;

	public final synchronized boolean play(String locator, String mimeType) {
		// make sure the requested MIME type is supported
		String supportedMIME;
		boolean success = false;

		// An unsupported type returns false without touching the current player.
		if ((supportedMIME = findSupportedType(mimeType)) != null) {
			pendingLocator = locator;
			this.mimeType = supportedMIME;
			// With force false, the player is kept when pendingLocator equals loadedLocator, which
			// is what lets run reuse it.
			closePlayer(false);

			playerThread = new Thread(this);
			playerThread.start();
			success = true;

		} else {
			System.out.println("Unsupported mime-type: " + mimeType);
		}

		return success;
	}

	public final synchronized boolean preload(String locator, String mimeType) {
		preloadOnly = true;
		return play(locator, mimeType);
	}

	public final synchronized void run() {
		try {
			if (preloadOnly) {
				if (!pendingLocator.equals(loadedLocator)) {
					openPlayer();
					player.realize();
					player.prefetch();
				}

				// The flag is cleared here so later play calls actually start playback.
				preloadOnly = false;

			} else {
				// For a repeated resource, the cached player restarts; for MIDI types,
				// setMediaTime(-1) is tried first and any error ignored.
				if (pendingLocator.equals(loadedLocator)) {
					// type of major hack for MIDI files...
					if (loadedType.equals("audio/midi")
							|| loadedType.equals("audio/mid"))
						try {
							player.setMediaTime(-1);
						} catch (Exception e) {
						}

					player.start();
				} else {
					openPlayer();
					player.realize();
					player.start();
				}
			}
		} catch (Exception e) {
			// On any failure the player is stopped, released and nulled, and its locator forgotten,
			// so the next request must open a new one.
			loadedLocator = "";
			if (player != null) {
				try {
					player.stop();
				} catch (MediaException ex) {
				}
				player.deallocate();
				player.close();
				player = null;

				if (gcOnRelease)
					System.gc();
			}
		}
	}

	private void openPlayer() {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(
					pendingLocator), mimeType);
			player.setLoopCount(1); // play once
			// The locator and type are recorded only after createPlayer succeeds.
			loadedLocator = pendingLocator;
			loadedType = mimeType;
		} catch (Exception e) {
			if (player != null) {
				try {
					player.stop();
				} catch (MediaException ex) {
				}
				player.deallocate();
				player.close();
				player = null;

				if (gcOnRelease)
					System.gc();
			}
		}
	}

	private void closePlayer(boolean force) {
		try {
			if (player != null
					&& (!pendingLocator.equals(loadedLocator) || force)) {
				try {
					player.stop();
				} catch (MediaException ex) {
				}
				player.deallocate();
				player.close();
				player = null;
				loadedLocator = "";
				loadedType = "";

				if (gcOnRelease)
					System.gc();
			}
		} catch (Exception e) {
		}
	}

	// searches list of supported media formats for the requested format or
	// commonly used alternates
	private static String findSupportedType(String mimeType) {
		// The type is lowercased and trimmed before matching. For example, a request for
		// "audio/mpeg" on a device listing only "audio/mp3" returns "audio/mp3". If nothing
		// matches, the result is null, which play treats as failure.
		mimeType = mimeType.toLowerCase().trim();
		String supportedTypes[] = Manager.getSupportedContentTypes(null);

		for (int i = 0; i < supportedTypes.length; i++)
			if (mimeType.equals(supportedTypes[i]))
				return supportedTypes[i];

		// if an exact match is not found, check for similar MIME types
		for (int i = 0; i < supportedTypes.length; i++) {
			if (mimeType.equals("audio/mpeg")) {
				if (supportedTypes[i].equals("audio/mp3")
						|| supportedTypes[i].equals("audio/mpeg3")
						|| supportedTypes[i].equals("audio/x-mpeg"))
					return supportedTypes[i];
			} else if (mimeType.equals("audio/x-wav")) {
				if (supportedTypes[i].equals("audio/wav"))
					return supportedTypes[i];
			} else if (mimeType.equals("audio/midi")) {
				if (supportedTypes[i].equals("audio/mid")
						|| supportedTypes[i].equals("audio/x-midi"))
					return supportedTypes[i];
			} else if (mimeType.equals("audio/amr")) {
				if (supportedTypes[i].equals("audio/amr-wb"))
					return supportedTypes[i];
			} else if (mimeType.equals("audio/x-smaf")) {
				if (supportedTypes[i].equals("audio/mmf")
						|| supportedTypes[i].equals("audio/x-mmf"))
					return supportedTypes[i];
			}
		}

		return null;
	}

}
