/*
 * Starts the tool: it checks the licence session, exits with status 1 when unconfirmed, returns
 * with no window when headless, and otherwise opens the frame, licensed only when the status is
 * allowed.
 */
package net.landenia;

import java.awt.GraphicsEnvironment;

import net.dalledor.api.ImageToolSession;

public class ImgMakerMain {

	public static void main(String[] args) {
		ImageToolSession.Result license = ImageToolSession.open(ImageToolSession.Product.MAKER);
		ImageToolSession.showFailure(license);
		if (license.status() == ImageToolSession.Status.UNCONFIRMED) {
			System.exit(1);
			return;
		}
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}

		// 画面を表示
		ImgMakerFrame frame = new ImgMakerFrame(license.status() == ImageToolSession.Status.ALLOWED);
		frame.setVisible(true);
	}


}
