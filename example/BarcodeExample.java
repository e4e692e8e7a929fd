import com.galvedor.barcode.BarcodeBuilder;
import com.galvedor.barcode.BarcodeType;

import java.io.File;

/**
 * Prints the URN of a barcode and writes it as a PNG file.
 * <p>
 * Arguments: a {@link BarcodeType} name, the barcode text and the PNG file
 * name.
 */
public class BarcodeExample {
	public static void main(String[] args) throws Exception {
		BarcodeBuilder builder = BarcodeType.valueOf(args[0]).builder()
				.text(args[1]).size(200);
		System.out.println(builder.asURNString());
		builder.toFile(new File(args[2]));
	}
}
