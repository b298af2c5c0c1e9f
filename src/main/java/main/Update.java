/*
 * Shows a black splash window with a logo and two status labels while a background thread checks a
 * remote endpoint for a newer launcher jar. checkUpdate first deletes other files in
 * ~/.dijitalsanat/app, then reads the remote version and, if it is newer than the system property
 * dijitalsanat.version, has downloadUpdate fetch the jar, opens it and exits the process.
 * checkUpdate returns false on every path that returns, so the worker then closes the stage and
 * constructs a launcher on the FX thread. The worker changes labels only through setStatus and
 * setStatus2, which post to the FX thread.
 */
package main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import helpers.Logging;
import helpers.StartingProgram;

import java.awt.Desktop;
import java.awt.SystemTray;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor;
import java.net.URL;
import java.net.URLConnection;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import link.dijitalsanat.launcher;

public class Update extends Application {
	public Label status = new Label("Güncellemeler Kontrol Ediliyor...");
	public Label status2 = new Label("");
	@Override
	public void start(Stage primaryStage){
		primaryStage.setResizable(false);
		StackPane root = new StackPane();
		Helper.applyStyle(root);
		// A missing or unreadable logo is only reported on stderr, and the window still opens with
		// its labels.
		try (InputStream logoStream=getClass().getResourceAsStream("/hydw/hydw-white@3x.png")) {

				assert logoStream != null;
				final Image image = new Image(logoStream);
				final ImageView imageView = new ImageView(image);
				imageView.setFitWidth(470);
				imageView.setPreserveRatio(true);
				imageView.setSmooth(true);
				StackPane.setMargin(imageView, new Insets( 0,0,40,0 ));
				StackPane.setAlignment(imageView, Pos.CENTER);
				root.getChildren().add(imageView);
		}
		catch (Exception e){
			System.err.println("Logo can not loaded!");
		}
		root.setBackground(new Background(new BackgroundFill(Color.web("#000000"), CornerRadii.EMPTY, Insets.EMPTY)));

		// Both labels share one position and margin, so they overlap, with status drawn above
		// status2 because it is added later.
		StackPane.setAlignment(status, Pos.BOTTOM_CENTER);
		StackPane.setMargin(status, new Insets( 0,0,60,0 ));
		StackPane.setAlignment(status2, Pos.BOTTOM_CENTER);
		StackPane.setMargin(status2, new Insets( 0,0,60,0 ));
		status.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
		status2.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
		status.setTextFill(Color.web("#fff"));
		status2.setTextFill(Color.web("#ffff00"));
		root.getChildren().add(status2);
		root.getChildren().add(status);

		// Keeps the JavaFX runtime alive after the splash stage closes or hides, so the launcher
		// opened afterwards can still use it.
		Platform.setImplicitExit(false);
		primaryStage.setIconified(false);
		Tray.stage = primaryStage;
		primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			public void handle(WindowEvent event) {
				// Consuming the event cancels the close, so the window is only hidden or
				// minimised.
				event.consume();
				if (SystemTray.isSupported())
					primaryStage.hide();
				else
					primaryStage.setIconified(true);
			}
		});
		// Network and file work run off the FX thread so the splash stays responsive, and the
		// one-second pause keeps it visible before the launcher replaces it.
		Runnable runnable = () ->{
			if (!checkUpdate()){
				try {
					Thread.sleep(1000);
				}catch (Exception e){

				}
				Platform.runLater(() -> {
					primaryStage.close();
					new launcher();
				});
			}
		};
		new Thread(runnable).start();

		primaryStage.setTitle("HYDW Music Player");
		primaryStage.setScene(new Scene(root, 800, 400));
		primaryStage.show();
	}

	public boolean checkUpdate(){
		File f = new File(System.getProperty("user.home")+"/.dijitalsanat", "app" );
		String[] entries = f.list();
		if (entries != null) {
			// remove every jar except the one of the running version
			for(String s: entries){
				// If dijitalsanat.version is unset, the kept name becomes "null.jar", so every
				// other entry is deleted.
				if (!s.equals(System.getProperty("dijitalsanat.version") + ".jar")){
					File currentFile = new File(f.getPath(),s);
					currentFile.delete();
				}
			}
		}
		try {
			String check = Helper.getContentToURL(launcher.protocol + "://player.example/v1/check_launcher");
			JsonObject obj = JsonParser.parseString(check).getAsJsonObject();
			JsonElement javaLauncher = obj.get("javaLauncher");

			// toString on a JSON string keeps its quotes, which the replace strips.
			String version = javaLauncher.getAsJsonObject().get("version").toString().replace("\"", "");
			String jarFileURL = javaLauncher.getAsJsonObject().get("jarFile").toString().replace("\"", "");
			// Compared part by part, so 1.10.0 is newer than 1.9.0.
			if (ModuleDescriptor.Version.parse(version.replace("v", "")).compareTo(ModuleDescriptor.Version.parse(System.getProperty("dijitalsanat.version").replace("v", ""))) > 0) {
				setStatus("Güncelleme İndiriliyor...");
				setStatus2(version);
				System.out.println("Finded new version: " + version + " - " + jarFileURL);

				// False means another download began recently or this one failed; control then
				// reaches the final return false.
				boolean downloadUpdate = downloadUpdate(version, jarFileURL);
				System.out.println(downloadUpdate);
				if (downloadUpdate) {
					Logging.recordLog("Program closed for update " + System.getProperty("dijitalsanat.version") + " to " + version);
					Logging.deployToProvider();
					System.out.println("Update ready!");
					StartingProgram.socket.close();

					// Opening the jar depends on the desktop's file association for .jar files,
					// after which this process exits.
					Desktop.getDesktop().open(new File(System.getProperty("user.home") + "/.dijitalsanat/app/" + version + ".jar"));
					System.exit(0);
				}
			} else {
				return false;
			}
		}
		catch (Exception e){
			// Network errors, malformed JSON and missing keys all end here, which lets the
			// launcher start.
			System.err.println("Error!: Update can't checked.");
		}
		return false;
	}

	private void setStatus(String str) {
		Platform.runLater(() ->{
			// Skips unchanged text so repeated calls neither relog nor reset the label.
			if (!str.equals(status.getText())) {
				System.out.println("New Status: "+str);
				status.setText(str);
			}
		});

	}
	private void setStatus2(String str) {
		Platform.runLater(() ->{
			if (!str.equals(status2.getText())) {
				status2.setText(str);
			}
		});

	}
	/**
	 * Returns true only when the jar for this version is present; an existing jar is trusted
	 * without downloading again.
	 */
	private boolean downloadUpdate(String version,String url) {
		new File(System.getProperty("user.home") + "/.dijitalsanat", "app").mkdirs();

		String target = System.getProperty("user.home") + "/.dijitalsanat/app/" + version + ".jar";
		File file = new File(target);
		// Bytes go to a .downloading file that also marks a download in progress, and it gets the
		// final name only after the streams close.
		File fileDown = new File(file.getPath() + ".downloading");
		if (file.exists()) {
			return true;
		} else if (fileDown.exists()) {
			// a download started less than four minutes ago counts as still running: no jar yet
			if (System.currentTimeMillis() - fileDown.lastModified() < 240000) {
				return false;
			}
		}

		try {
			// Failure is ignored because FileOutputStream below creates or truncates the file
			// anyway.
			fileDown.createNewFile();
		} catch (Exception e) {
		}

		try {
			URL website = new URL(url);
			URLConnection conn = website.openConnection();
			try (InputStream is = conn.getInputStream(); OutputStream outstream = new FileOutputStream(fileDown)) {
				byte[] buffer = new byte[4096];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = is.read(buffer)) > 0) {
					outstream.write(buffer, 0, len);
				}
			}
			fileDown.renameTo(file);
			return true;

		} catch (Exception e) {
			// On failure the .downloading file remains, so calls within four minutes of its last
			// change return false without retrying.
			e.printStackTrace();
		}

		return false;
	}

}
