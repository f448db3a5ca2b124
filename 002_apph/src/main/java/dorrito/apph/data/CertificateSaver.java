/*
 * Builds a calibration certificate as a Word document for a device. createDocx downloads a
 * template, then replaceTextPlaceholders fills its named variables from device data, the
 * calibration creation date and fixed equipment due dates. replaceImagePlaceholders then swaps
 * marker texts for plot images from the device's calibration folder. Missing plots are replaced by
 * downloaded template images in getBytesFromImage, and newImage wraps image bytes in a drawing
 * element. Both replacement helpers catch their own exceptions, so only download, load or save
 * failures make createDocx report false.
 */
package dorrito.apph.data;

import dorrito.apph.config.ConfigManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.Document;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.R;
import org.docx4j.wml.Text;

public class CertificateSaver {

	/**
	 * Due dates of the measurement equipment, parsed with the dd.MM pattern in
	 * replaceTextPlaceholders. Each is compared against the certificate's creation date and
	 * printed in the certificate as equip1 to equip4.
	 */
	private final static String equipCalDue1 = "15.07.2014";
	private final static String equipCalDue2 = "01.10.2014";
	private final static String equipCalDue3 = "01.03.2015";
	private final static String equipCalDue4 = "01.01.2016";

	/**
	 * Returns true once the filled document has been written to output, and false if downloading,
	 * loading or saving threw. The finally block closes the progress dialog in every case.
	 */
	public static boolean createDocx(File output, APDevice dev) {

		JDialog dialog = APDialogFactory
				.showIndefiniteProgressDialog(Gui.gui, "Creating docx");
		try {
			// Sets the JVM-wide default locale before the date formats are built, so the month
			// name in recalDate comes out in English; the change stays in effect after this call
			// returns.
			Locale.setDefault(new Locale("en", "US"));
			// Turns off the root log4j logger for the whole application, not only for this export.
			Logger.getRootLogger().setLevel(Level.OFF);

			// The template is downloaded on each call into a fixed file in the temp directory.
			File input = new File(String.format("%s/cert.docx",
					FileUtils.getTempDirectoryPath()));
			Helper.downloadFromURL("", new URL(
					"http://downloads.example/latest_updates/templates/"
							+ "certificate_template.docx"), input, false, null);

			WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage
					.load(input);
			// Text replacement runs before image insertion; both work on the same loaded package,
			// which is saved only after both are done.
			replaceTextPlaceholders(wordMLPackage, dev);
			replaceImagePlaceholders(wordMLPackage, dev);

			SaveToZipFile saver = new SaveToZipFile(wordMLPackage);
			saver.save(output);
		} catch (Exception e) {
			Log.exception(e);
			return false;
		} finally {
			dialog.setVisible(false);
			dialog.dispose();
		}
		return true;
	}

	/**
	 * Loads the four plot images and puts each into the run that holds its marker text. Any
	 * exception is printed, and the document keeps whatever was replaced up to that point.
	 */
	private static void replaceImagePlaceholders(
			WordprocessingMLPackage wordMLPackage, APDevice dev) {
		try {
			File imgSwrFile = new File(OEMManager.getCalibrationLocation(dev,
					"genericCalCertificate/plot_swr.png"));
			File imgBasebandFile = new File(
					OEMManager.getCalibrationLocation(dev,
							"genericCalCertificate/plot_baseband.png"));
			File imgAbsPhNFile = new File(OEMManager.getCalibrationLocation(
					dev, "genericCalCertificate/plot_absolutePhasenoise.png"));
			File imgRfSensFile = new File(OEMManager.getCalibrationLocation(
					dev, "genericCalCertificate/plot_rfSens.png"));

			MainDocumentPart documentPart = wordMLPackage.getMainDocumentPart();

			// The last argument is the width passed to createImageInline in twips, so the SWR plot
			// is placed narrower than the other three plots.
			Drawing draw1 = newImage(wordMLPackage,
					getBytesFromImage(imgSwrFile), "", "", 0, 1, 7000);
			Drawing draw2 = newImage(wordMLPackage,
					getBytesFromImage(imgBasebandFile), "", "", 0, 1, 10000);
			Drawing draw3 = newImage(wordMLPackage,
					getBytesFromImage(imgAbsPhNFile), "", "", 0, 1, 10000);
			Drawing draw4 = newImage(wordMLPackage,
					getBytesFromImage(imgRfSensFile), "", "", 0, 1, 10000);
			Document wmlDocumentEl = documentPart.getJaxbElement();
			Body body = wmlDocumentEl.getBody();

			// The run visited just before a placeholder text gets its first content replaced by the plot
			new TraversalUtil(body, new TraversalUtil.Callback() {
				// Holds the object passed to apply just before the current one. Because a run is
				// applied before its children are walked, this is the enclosing run when its first
				// child is the marker text.
				private Object last = null;

				@Override
				public List<Object> apply(Object o) {
					String str = "";
					if (o instanceof Text) {
						Text text = (Text) o;
						str = text.getValue();
						// Matches only when the whole text value equals the marker, so a marker
						// split over several runs or surrounded by other text is not replaced.
						if ("swr_plot".equals(str) && (last instanceof R)) {
							((R) last).getContent().set(0, draw1);
						}
						if ("baseband_plot".equals(str) && (last instanceof R)) {
							((R) last).getContent().set(0, draw2);
						}
						if ("absPhn_plot".equals(str) && (last instanceof R)) {
							((R) last).getContent().set(0, draw3);
						}
						if ("rfsens_plot".equals(str) && (last instanceof R)) {
							((R) last).getContent().set(0, draw4);
						}
					}
					last = o;
					return null;
				}

				@Override
				public boolean shouldTraverse(Object o) {
					return true;
				}

				// Unwraps JAXBElement wrappers before calling apply, so Text nodes wrapped that
				// way are still seen. Every node is descended into, since shouldTraverse always
				// returns true.
				@Override
				public void walkJAXBElements(Object parent) {
					List<Object> children = getChildren(parent);
					if (children != null) {
						for (Object o : children) {
							o = XmlUtils.unwrap(o);
							apply(o);
							if (shouldTraverse(o))
								walkJAXBElements(o);
						}
					}
				}

				@Override
				public List<Object> getChildren(Object o) {
					return TraversalUtil.getChildrenImpl(o);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the file content as bytes, or null when opening or reading throws; in that case a
	 * dialog points to the file.
	 */
	private static byte[] getBytesFromImage(File imageFile) {

		InputStream is = null;
		File file = imageFile;
		// When the plot is missing, a template picture is downloaded instead. For plot_swr files
		// the name is template_plot_swr_20G.png on 20G devices and template_plot_swr_6040.png
		// otherwise; every other plot becomes template_plot_missing.png.
		if (!imageFile.exists()) {
			boolean swr = imageFile.getName().startsWith("plot_swr");
			// The device type comes from the currently connected device, not from the device
			// passed to createDocx.
			boolean is20G = ConnectionManager.getCurrentDevice().isAPPH20G();
			String fileEnd = String.format("template_plot_%s%s.png",
					swr ? "swr_" : "missing", (!swr ? "" : is20G ? "20G"
							: "6040"));
			String urlName = "http://downloads.example/latest_updates/templates/"
					+ fileEnd;
			if (swr)
				Helper.showHyperlinkDialog(
						"Error during image loading",
						"Image could not be found. Replacing with default SWR image.<br />",
						imageFile.getAbsolutePath(), "", imageFile);
			else
				Helper.showHyperlinkDialog(
						"Error during image loading",
						"Image could not be found. Calibration Certificate will be generated with missing plot.<br />",
						file.getAbsolutePath(), "", file);
			// All fallbacks use the same tmp.png in the temporary folder; its bytes are read below
			// before the next plot is processed.
			file = new File(OEMManager.getTemporaryFolder(), "tmp.png");
			Helper.createFile(file, Helper.FileCreation.OVERWRITE, false);
			try {
				Helper.downloadFromURL("", new URL(urlName), file, false, null);
			} catch (MalformedURLException e1) {
				Log.exception(e1);
			}
		}
		try {
			is = new FileInputStream(file);
			long length = file.length();
			if (length > Integer.MAX_VALUE) {
				System.out.println("File too large!!");
			}
			byte[] bytes = new byte[(int) length];
			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than requested, so the loop continues from offset until
			// the array is full or read returns -1 at end of stream.
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}
			if (offset < bytes.length) {
				System.out.println("Could not completely read file "
						+ file.getName());
			}
			return bytes;
		} catch (Exception e) {
			Helper.showHyperlinkDialog(
					"Error during image loading",
					"Image could not be loaded. The image or replacement image might be corrupted. Please check.<br />",
					file.getAbsolutePath(), "", file);
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				Log.exception(e);
			}
		}
	}

	/**
	 * Always returns a Drawing. If bytes is null, or creating the image part or inline throws, the
	 * drawing is empty, so the marker run loses its text and shows nothing.
	 */
	private static Drawing newImage(WordprocessingMLPackage wordMLPackage,
			byte[] bytes, String filenameHint, String altText, int id1,
			int id2, int twips) throws Exception {
		Inline inline = null;
		try {
			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage
					.createImagePart(wordMLPackage, bytes);
			inline = imagePart.createImageInline(filenameHint, altText, id1,
					id2, twips, false);
		} catch (Exception e) {
		}
		ObjectFactory factory = Context.getWmlObjectFactory();
		Drawing drawing = factory.createDrawing();
		if (bytes != null && inline != null)
			drawing.getAnchorOrInline().add(inline);
		return drawing;
	}

	/**
	 * Fills the template variables named by the map keys through variableReplace. Any exception,
	 * including a date parse failure, is printed and leaves the text unreplaced.
	 */
	private static void replaceTextPlaceholders(
			WordprocessingMLPackage wordMLPackage, APDevice dev) {
		MainDocumentPart documentPart = wordMLPackage.getMainDocumentPart();
		try {
			SimpleDateFormat dmy = new SimpleDateFormat("dd.MM.yyy");
			SimpleDateFormat ymd = new SimpleDateFormat("yyyy/MM/dd");
			SimpleDateFormat mmy = new SimpleDateFormat("MMMMM yyyy");
			Date equipCalDue1Date = dmy.parse(equipCalDue1);
			Date equipCalDue2Date = dmy.parse(equipCalDue2);
			Date equipCalDue3Date = dmy.parse(equipCalDue3);
			Date equipCalDue4Date = dmy.parse(equipCalDue4);
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(ConfigManager.cal.getCreationDate());
			// The recalibration date is the creation date plus two years, printed as the full
			// month name and the year.
			Calendar recalDate = (Calendar) date.clone();
			recalDate.add(Calendar.YEAR, 2);
			// An outdated equipment date only raises a modal error message for that date;
			// generation continues and the date is still printed.
			if (equipCalDue1Date.before(date.getTime()))
				JOptionPane.showMessageDialog(Gui.gui,
						"1. equipment calibration data outdated!", "outdated",
						JOptionPane.ERROR_MESSAGE);
			if (equipCalDue2Date.before(date.getTime()))
				JOptionPane.showMessageDialog(Gui.gui,
						"2. equipment calibration data outdated!", "outdated",
						JOptionPane.ERROR_MESSAGE);
			if (equipCalDue3Date.before(date.getTime()))
				JOptionPane.showMessageDialog(Gui.gui,
						"3. equipment calibration data outdated!", "outdated",
						JOptionPane.ERROR_MESSAGE);
			if (equipCalDue4Date.before(date.getTime()))
				JOptionPane.showMessageDialog(Gui.gui,
						"4. equipment calibration data outdated!", "outdated",
						JOptionPane.ERROR_MESSAGE);

			HashMap<String, String> mappings = new HashMap<String, String>();
			mappings.put("manufacturer", dev.getCompanyLongName());
			mappings.put("model_name", dev.getHostName());
			mappings.put("firmware", dev.getFWVersion());
			mappings.put("serial", dev.getSerial());
			mappings.put("mac", dev.getMAC());
			mappings.put("calDate", ymd.format(date.getTime()));
			mappings.put("recalDate", mmy.format(recalDate.getTime()));
			mappings.put("equip1", ymd.format(equipCalDue1Date));
			mappings.put("equip2", ymd.format(equipCalDue2Date));
			mappings.put("equip3", ymd.format(equipCalDue3Date));
			mappings.put("equip4", ymd.format(equipCalDue4Date));
			mappings.put("power_10M", getPowerMeasurement(10e6));
			mappings.put("power_100M", getPowerMeasurement(100e6));
			mappings.put("power_5G", getPowerMeasurement(5e9));
			mappings.put("power_10G", getPowerMeasurement(10e9));
			documentPart.variableReplace(mappings);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the fixed power value text for a frequency in Hz. For example, 10e6 gives -0.3,
	 * 100e6 gives -0.1 and 5e9 gives 0.1. On a device that is not a 20G model, 10e9 is above 7e9
	 * and gives NA.
	 */
	private static String getPowerMeasurement(double frequency) {
		if (!ConnectionManager.getCurrentDevice().isAPPH20G()
				&& frequency > 7e9) {
			return "NA";
		}
		if (frequency < 20e6)
			return "-0.3";
		else if (frequency < 200e6)
			return "-0.1";
		return "0.1";
	}

}
