/*
 * Turns a fixed JSON string into an image when the print button is pressed. It draws every
 * character on its own row of a bitmap, shows the result in the screen's ImageView and saves it as
 * image.png at the root of external storage. The drawing and the file write happen inside one try
 * block, and any exception there is only printed.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.zaldalio.hezhen.R;

import java.io.File;
import java.io.FileOutputStream;

public class PrintActivity extends Activity {

	private Button btn;

	private final int WORDNUM = 20;
	private final int WIDTH = 450;
	private final int TEXT_SIZE = 40;
	/**
	 * Integer arithmetic gives 450 * 1 / 90 = 5 px, the left margin of each character.
	 */
	private final int xStart = WIDTH * 1 / 90;
	/**
	 * Baseline of the first character; each later character is 20 px lower.
	 */
	private final int yStart = 10;
	
	/**
	 * This literal is the only content drawn, and its length alone sets the bitmap height.
	 */
	String json = "{\"result\":1,\"cartes\":[{\"total\":2,\"paymode\":3,\"carteid\":26,\"status\":0,\"score\":0,\"addition\":0,\"ownerid\":\"13800000001\",\"people\":1,\"city\":\"jinan\",\"amount\":382,\"shopid\":1,\"savetime\":\"2015-08-13 08:37:45\",\"updated\":\"2015-07-31 10:44:27\",\"created\":\"2015-07-31 10:44:27\",\"isconfirm\":0,\"dishes\":\"1:1:58,4:2:18,5:3:22,6:1:35,7:1:45,8:1:18,9:2:18,10:1:88,\",\"owner\":\"张三\",\"orderid\":0,\"spent\":0,\"notes\":\"你还你还你还\",\"regcity\":\"jinan\",\"waiter\":\"13800000002\",\"room\":\"100\"}],\"num\":10,\"shoptel\":\"13800000002\",\"typekey\":[\"海鲜\",\"热菜\",\"冷菜\"],\"list\":[{\"xj\":36,\"dish\":\"凉拌木耳\",\"num\":2,\"price\":18,\"nunit\":\"份\",\"type\":\"冷菜,家常菜\"},{\"xj\":45,\"dish\":\"梅菜扣肉\",\"num\":1,\"price\":45,\"nunit\":\"份\",\"type\":\"热菜,家常菜\"},{\"xj\":66,\"dish\":\"梅菜青豆\",\"num\":3,\"price\":22,\"nunit\":\"份\",\"type\":\"冷菜,家常菜\"},{\"xj\":28,\"dish\":\"椒盐大虾\",\"num\":1,\"price\":28,\"nunit\":\"500g\",\"type\":\"海鲜,家常菜,热菜\"},{\"xj\":36,\"dish\":\"满园春色\",\"num\":2,\"price\":18,\"nunit\":\"份\",\"type\":\"冷菜,家常菜\"},{\"xj\":58,\"dish\":\"石岛海鲜\",\"num\":1,\"price\":58,\"nunit\":\"份\",\"type\":\"热菜,蔬菜,肉类\"},{\"xj\":88,\"dish\":\"碳烤基围虾\",\"num\":1,\"price\":88,\"nunit\":\"斤\",\"type\":\"热菜,海鲜\"},{\"xj\":18,\"dish\":\"腌制黄瓜\",\"num\":1,\"price\":18,\"nunit\":\"份\",\"type\":\"冷菜,家常菜\"},{\"xj\":35,\"dish\":\"腰果\",\"num\":1,\"price\":35,\"nunit\":\"份\",\"type\":\"冷菜,家常菜\"}],\"shopaddress\":\"济南市高新区\",\"shopname\":\"美食点点点\",\"msg\":\"ok\",\"dishtype\":{\"海鲜\":[{\"xj\":28,\"dish\":\"椒盐大虾\",\"num\":1,\"price\":28,\"nunit\":\"500g\",\"type\":\"海鲜,家常菜,热菜\"}],\"热菜\":[{\"xj\":45,\"dish\":\"梅菜扣肉\",\"num\":1,\"price\":45,\"nunit\":\"份\",\"type\":\"热菜,家常菜\"},{\"xj\":58,\"dish\":\"石岛海鲜\",\"num\":1,\"price\":58,\"nunit\":\"份\",\"type\":\"热菜,蔬菜,肉类\"},{\"xj\":88,\"dish\":\"碳烤基围虾\",\"num\":1,\"price\":88,\"nunit\":\"斤\",\"type\":\"热菜,海鲜\"}],\"冷菜\":[{\"xj\":36,\"dish\":\"凉拌木耳\",\"num\":2,\"price\":18,\"nunit\":\"份\",\"type\":\"冷菜,家常菜\"},{\"xj\":66,\"dish\":\"梅菜青豆\",\"num\":3,\"price\":22,\"nunit\":\"份\",\"type\":\"冷菜,家常菜\"},{\"xj\":36,\"dish\":\"满园春色\",\"num\":2,\"price\":18,\"nunit\":\"份\",\"type\":\"冷菜,家常菜\"},{\"xj\":18,\"dish\":\"腌制黄瓜\",\"num\":1,\"price\":18,\"nunit\":\"份\",\"type\":\"冷菜,家常菜\"},{\"xj\":35,\"dish\":\"腰果\",\"num\":1,\"price\":35,\"nunit\":\"份\",\"type\":\"冷菜,家常菜\"}]},\"waiter\":\"13800000002\",\"dishnum\":4}";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print);
		
		btn = (Button) findViewById(R.id.printBtn);
		
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The height is yStart plus 20 px per character, matching the loop step. For 1000
				// characters that is 20010 px, about 36 MB at 4 bytes per pixel for a 450-px-wide
				// ARGB_8888 bitmap.
				try

				{
					// 创建一个指定宽和高的位图
					Bitmap bitmap = Bitmap.createBitmap(WIDTH, yStart + json.length() * 20, Bitmap.Config.ARGB_8888);

					// 将位图装载的画布上
					Canvas canvas = new Canvas(bitmap);
					// Default Paint settings set the glyph size and colour.
					Paint paint = new Paint();
					
					// 每个字符单独一行绘制
					int y = yStart;
					// Each character's baseline is y, so the last one sits 20 px above the
					// bitmap's bottom edge.
					for (int i = 0; i < json.length(); i++) {
						canvas.drawText(String.valueOf(json.charAt(i)), xStart, y, paint);
						y += 20;
					}

					// 保存全部的元素 / 就是对以上（本方法代码以上所示）的操作进行保存
					canvas.save(Canvas.ALL_SAVE_FLAG);
					// 存储新建的图层 / /恢复保存的图层元素
					canvas.restore();

					// 查看当前设备的文件头路径
					String path = Environment.getExternalStorageDirectory() + "/" + "image.png";
					// Only logs the target path to standard output.
					System.out.println(path);
					((ImageView) findViewById(R.id.imageText)).setImageBitmap(bitmap);
					// The image is shown before the file is opened, so it stays on screen even if
					// writing fails; the finally block closes the stream either way.
					FileOutputStream out = new FileOutputStream(new File(path));
					try {
						// PNG is lossless, so the quality value of 100 has no effect.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
					} finally {
						out.close();
					}

				} catch (Exception ex)

				{
					// All failures, including a missing storage path, end here with only a stack
					// trace.
					ex.printStackTrace();
				}
			}
		});
	}

}
