// Stand-in for the maker's web server (updates.example / downloads.example), which can't be reached:
// it serves the update list that APVersionControl.getLatestUpdate reads (update check at start and
// Help > update), the calibration certificate template CertificateSaver fills in (FinalCalTab >
// Save Calibration Certificate) and the template plot images it falls back to.
// Start from the repository root:  java stubs/WebStandIn.java [advertised version, default 1.2.19]
// It listens on 127.0.0.1:18080 only; the program reaches it as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080), so requests arrive with absolute URLs for
// whatever host the code names. What is served follows the request, not the host:
//   *.docx -> stubs/certificate_template.docx (holds the ${...} and *_plot placeholders)
//   *.png  -> a blank 800x400 PNG
//   else   -> the update list: lines "SW,<model>,<company short name>,<version>,<setup URL>"

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

public class WebStandIn {

	static final int PORT = 18080;

	public static void main(String[] args) throws IOException {
		String version = args.length > 0 ? args[0] : "1.2.19";
		// the setup file names keep the prefix lengths OEMManager.extractVersionFromUpdateFileName cuts off
		final byte[] updateList = String.format(
				"SW,APPH6000,Dorrito,%1$s,http://downloads.example/latest_updates/APPH6000_GUI_Setup_v%1$s.exe%n"
				+ "SW,APPH6000,BNC,%1$s,http://downloads.example/latest_updates/Model_7200_GUI_Setup_v%1$s.exe%n",
				version).getBytes(StandardCharsets.UTF_8);

		Path template = Paths.get("stubs", "certificate_template.docx");
		if (!Files.exists(template))
			template = Paths.get("certificate_template.docx");
		final byte[] docx = Files.readAllBytes(template);

		BufferedImage img = new BufferedImage(800, 400, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		final byte[] png = bos.toByteArray();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath();
			byte[] body;
			String type;
			if (path != null && path.endsWith(".docx")) {
				body = docx;
				type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
			} else if (path != null && path.endsWith(".png")) {
				body = png;
				type = "image/png";
			} else {
				body = updateList;
				type = "text/plain; charset=utf-8";
			}
			System.out.printf("WebStandIn: %s %s -> %s (%d bytes)%n", ex.getRequestMethod(), ex.getRequestURI(), type, body.length);
			ex.getResponseHeaders().set("Content-Type", type);
			if ("HEAD".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(200, -1);
			} else {
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			}
			ex.close();
		});
		server.start();
		System.out.printf("WebStandIn: listening on 127.0.0.1:%d (update list version %s, template %s)%n", PORT, version, template);
	}
}
