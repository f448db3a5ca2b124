package dorrito.apph.data;

import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;

import java.io.File;
import java.io.IOException;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.jfree.data.xy.XYSeries;

public class ExcelSave {

	private String outputFile;

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * Writes one sheet with two columns per dataset, in the given order: row 0 holds the dataset
	 * name, row 1 the x and y units, and the points follow from row 2 on. The points are the ones
	 * the plot shows, smoothed and with spurs, as in the .mat export.
	 */
	public void write(PlotDataset[] sets) throws WriteException, IOException {
		File file = new File(outputFile);
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		try {
		WritableSheet sheet = workbook.createSheet(OEMManager.getMeasurementTitle(), 0);
		for (int i = 0; i < sets.length; i++) {
			PlotDataset data = sets[i];
			int col = 2 * i;
			sheet.addCell(new Label(col, 0, data.getName()));
			sheet.addCell(new Label(col, 1, data.getxUnit().getName()));
			sheet.addCell(new Label(col + 1, 1, data.getyUnit().getName()));
			XYSeries s = data.getSpuriousData();
			for (int k = 0; k < s.getItemCount(); k++) {
				sheet.addCell(new jxl.write.Number(col, 2 + k, s.getX(k).doubleValue()));
				sheet.addCell(new jxl.write.Number(col + 1, 2 + k, s.getY(k).doubleValue()));
			}
		}
		workbook.write();
		} finally {
		workbook.close();
		}
		Log.i("Saved file to " + file.getAbsolutePath());
	}

}
