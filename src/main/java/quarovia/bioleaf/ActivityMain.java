/*
 * Shows a leaf image and measures the enclosed white area inside it. Segmentar copies the static
 * bmpSalvo into an editable bmp, which the image view shows at double scale. One-finger drags and
 * two-finger pinches pan and zoom it through a shared Matrix. When the curve tool is on, three
 * taps instead draw a curve onto bmp. The complete button flood-fills white pixels from the
 * border, paints the enclosed white red, writes a percentage and an index into ActivityDetails,
 * and then opens that screen.
 */
package quarovia.bioleaf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;

public class ActivityMain extends Activity implements View.OnClickListener {

	ProgressDialog barProgressDialog;
	Handler updateBarHandler;
	
	/**
	 * Pixel buffer of width*height ints, sized by Segmentar; the complete button reuses it, so
	 * Segmentar must run first.
	 */
	int[] pix ;
	
	/**
	 * Refers to the same array as pix, not a copy.
	 */
	int[] pix2 ;

	//Tamanho da imagem
	int width;
	int height;

	//Bitmaps recuperados/criados
	public static Bitmap bmp;
	public static Bitmap bmp2;
	/**
	 * Read by Segmentar during onCreate, so it must be set before this activity starts; if it is
	 * null, getWidth throws.
	 */
	public static Bitmap bmpSalvo;

	/**
	 * The last tap converted to bitmap coordinates.
	 */
	int x; // coordenada X
	int y; // coordenada Y

	//Nome da imagem e arquivo dela para o botão altera imagem
	String imageFileName;
	static File imageFile;

	//view que guarda a imagem escolhida
	static ImageView chosenImageView;

	ImageButton btnCompletePicture;
	ImageButton btnSegmentar;
	ImageButton btnBreak;
	ImageButton btnCurve;
	ImageButton btnBack;

	Matrix matrix;

	/**
	 * Holds up to three tapped points as [x, y] rows, in tap order.
	 */
	int[][] vector = new int[3][3];
	//Array dos pontos para a curva
	
	int cont = 0;
	
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	/**
	 * The matrix as it was when a gesture began; each move rebuilds matrix from it, so offsets do
	 * not add up across events.
	 */
	Matrix savedMatrix = new Matrix();
	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	float oldDist = 1f;
	int mode = NONE;
	
	/**
	 * 1 means touches pan and zoom; 0 means touches place curve points, but only while the curve
	 * button is selected.
	 */
	int flag_zoom=1;
	int flag_picture=0;

	int qtd_total=0;
	int qtd_zuada=0;


	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getActionBar().setIcon(
			      new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.voltar);

		// Clears any result left from an earlier measurement.
		ActivityDetails.resultado=0;
		
		//configura a imagemview
		chosenImageView = findViewById(R.id.ChosenImageView);
		btnCompletePicture=findViewById(R.id.btn_complete);
		btnSegmentar=findViewById(R.id.btn_segmentar);
		btnBreak=findViewById(R.id.btn_break);
		btnCurve=findViewById(R.id.btn_curva);
		btnBack=findViewById(R.id.btn_back);
		
		//Matriz de escala do bitmap
		matrix = new Matrix();
		// The view starts at twice the bitmap size, so touch positions have to be divided by the
		// scale before they are used as pixel positions.
		matrix.setScale(2, 2);
		chosenImageView.setImageMatrix(matrix);

		if(flag_picture==1){
			btnCompletePicture.setEnabled(true);
		}

		btnBreak.setSelected(true);

		btnCompletePicture.setOnClickListener(this);
		btnSegmentar.setOnClickListener(this);
		btnBreak.setOnClickListener(this);
		btnCurve.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		//Coloca um ontouch listener (listener de toques) na imageview da foto
		chosenImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				ImageView view = (ImageView) v;
				float matrixValues[];
				float tx, ty,scalex, scaley;

				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						if (flag_zoom == 1) {
							savedMatrix.set(matrix);
							startPoint.set(event.getX(), event.getY());
							mode = DRAG;
						}else{
							if(btnCurve.isSelected()) {
								matrixValues = new float[9]; 
								matrix.getValues(matrixValues); //Bitmap transform atual
								//Atualiza dados da matriz
								tx=matrixValues[2];
								ty=matrixValues[5];
								scalex=matrixValues[0];
								scaley=matrixValues[4];

								if(cont<3){
									
									// Undoes the view's scale and translation. Example: with tx =
									// 100 and scale 2, a touch at 300 maps to pixel 100.
									x=(int)((event.getX() - tx) / scalex);
									y=(int)((event.getY() - ty) / scaley);
									// The point is stored before the bounds check, but cont only
									// advances when the point lies inside the image.
									vector[cont][0]=x;
									vector[cont][1]=y;				
							
									if (x >= 0 && x < width) {
										if (y >= 0 && y < height){
											//desenha bolinha azul
											if(cont==2){
												for (int i=0;i<6;i++){
													for(int j=0;j<6;j++){
														setPixelInside(x+i, y+j, Color.BLUE);
														setPixelInside(x+i, y-j, Color.BLUE);
														setPixelInside(x-i, y-j, Color.BLUE);
														setPixelInside(x-i, y+j, Color.BLUE);
													}
												}
												
												//faça curva bezier
												double it = 0,px,py;
												 
												while (it <= 1) {
													 // A cubic Bezier curve from point 0 to point 1, with
													 // the third tap used as both control points. It is
													 // sampled about 1000 times, and each sample is drawn
													 // as a 3x3 black block.
													 px = vector[0][0]*((1-it)*(1-it)*(1-it)) + vector[2][0]*(it*3*((1-it)*(1-it))) + vector[2][0]*(3*(it*it)*(1-it)) + vector[1][0]*((it*it)*it) ;
													 py = vector[0][1]*((1-it)*(1-it)*(1-it)) + vector[2][1]*(it*3*((1-it)*(1-it))) + vector[2][1]*(3*(it*it)*(1-it)) + vector[1][1]*((it*it)*it) ;
													 
													//desenha no bitmap
													setPixelInside((int)px, (int)py, Color.BLACK);
													setPixelInside((int)px, (int)py+1, Color.BLACK);
													setPixelInside((int)px, (int)py-1, Color.BLACK);
													setPixelInside((int)px+1, (int)py, Color.BLACK);
													setPixelInside((int)px-1, (int)py, Color.BLACK);
													setPixelInside((int)px+1, (int)py+1, Color.BLACK);
													setPixelInside((int)px-1, (int)py-1, Color.BLACK);
													setPixelInside((int)px+1, (int)py-1, Color.BLACK);
													setPixelInside((int)px-1, (int)py+1, Color.BLACK);

													it=it+0.001;
												  
												}
												cont=0;
												
											}else{
												for (int i=0;i<6; i++){
													for(int j=0;j<6;j++){
														setPixelInside(x+i, y+j, Color.GREEN);
														setPixelInside(x+i, y-j, Color.GREEN);
														setPixelInside(x-i, y-j, Color.GREEN);
														setPixelInside(x-i, y+j, Color.GREEN);

													}
												}
												cont++;
											}
										}
									}
									// Each tap within the three-point sequence switches back to
									// pan mode, so the curve button has to be selected again
									// before each point.
									flag_zoom=1;
									btnBreak.setSelected(true);
									btnCurve.setSelected(false);
									chosenImageView.setImageBitmap(bmp);
								}
							}
						}
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						if (flag_zoom == 1) {
							oldDist = spacing(event);
							// Pinches that start with the fingers 10 px or less apart are ignored,
							// which keeps the scale ratio away from a near-zero divisor.
							if (oldDist > 10f) {
								savedMatrix.set(matrix);
								midPoint(midPoint, event);
								mode = ZOOM;
							}
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						if (flag_zoom == 1) {
							mode = NONE;
						}
						break;
					case MotionEvent.ACTION_MOVE:

						if (flag_zoom == 1) {
							if (mode == DRAG) {
								matrix.set(savedMatrix);
								matrix.postTranslate(event.getX() - startPoint.x, event.getY()
										- startPoint.y);
							} else if (mode == ZOOM) {
								float newDist = spacing(event);
								if (newDist > 10f) {
									matrix.set(savedMatrix);
									// The scale is relative to the distance at the start of the
									// pinch and is centred on the midpoint. Example: if the
									// fingers go from 100 to 150 px apart, the image is drawn 1.5
									// times larger than at the start.
									float scale = newDist / oldDist;
									matrix.postScale(scale, scale, midPoint.x, midPoint.y);
								}
							}
						}
						break;
				}
				view.setImageMatrix(matrix);
				return true;

			}
		});
	
		Segmentar();

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_segmentar) {
			// Throws away everything drawn so far by rebuilding bmp from bmpSalvo, and clears the
			// tapped points.
			Segmentar();
			vector = new int[3][3];
			cont=0;

		}else if (v.getId() == R.id.btn_break) {
			// Toggles between pan/zoom and tap mode.
			if(flag_zoom==0){
				btnBreak.setSelected(true);
				btnCurve.setSelected(false);
				flag_zoom=1;
			}else if (flag_zoom==1){
				btnBreak.setSelected(false);
				flag_zoom=0;
			}
		}else if (v.getId() == R.id.btn_curva) {
			if(!btnCurve.isSelected()){
				flag_zoom=0;
				btnBreak.setSelected(false);
				btnCurve.setSelected(true);
			}else{
				// Deselecting curve leaves flag_zoom at 0, so panning stays off until break is
				// pressed.
				btnCurve.setSelected(false);
			}
		}else if (v.getId() == R.id.btn_back) {
			startActivity(new Intent(this,ActivitySegment.class));
			finish();
		} else if (v.getId() == R.id.btn_complete) {
			launchBarDialog();
			
			btnBreak.setSelected(false);
			btnCurve.setSelected(false);
			btnCompletePicture.setSelected(true);
			
			//Coloca os Pixels do bitmap em um Array
			bmp.getPixels(pix, 0, width, 0, 0, width, height);//desenha nesse array (velho)
			
			int qtd_visiveis= 0;
			int qtd_invisiveis=0;
			
			//Faz uma matriz igual a imagem e marca dentro dela
			int [][] tabela = new int[width][height];
			// Marks each white pixel with 1 and counts every other pixel as non-white.
			for(int y=0; y<height; ++y){

				for(int x=0; x<width; ++x){

					// Only opaque pure white counts as white; any other color counts as non-white.
					if(bmp.getPixel(x, y)==Color.WHITE){
						tabela[x][y]=1; //se ele acha branco
					}else{
						tabela[x][y]=0;
						qtd_invisiveis++;
					}
				}
			}
			//marca as bordas
			for(int y=0; y<height; ++y){
				if(tabela[0][y]==1){
					tabela[0][y]=3;
				}
				if(tabela[width-1][y]==1){
					tabela[width-1][y]=3;
				}
			}
			for(int x=0; x<width; ++x){
				if(tabela[x][0]==1){
					tabela[x][0]=3;
				}
				if(tabela[x][height-1]==1){
					tabela[x][height-1]=3;
				}
			}

			// Spreads 3 through 4-connected white pixels. The forward pass looks up and left, the
			// backward pass looks right and down, and the passes repeat until nothing changes.
			// Pixels still marked 1 are white areas that no white path joins to the border.
			boolean segue = true;
			while(segue){
				segue = false;
				for(int y=1; y<height-1; ++y){
					for(int x=1; x<width-1; ++x){
						if(tabela[x][y]==1){
							if((tabela[x][y-1]==3) || (tabela[x-1][y]==3)){
								tabela[x][y]=3;
								segue=true;
							}
						}
					}
				}
				for(int y=height-2; y>=1; --y){
					for(int x=width-2; x>=1; --x){
						if(tabela[x][y]==1){
							if((tabela[x+1][y]==3) || (tabela[x][y+1]==3)){
								tabela[x][y]=3;
								segue=true;
							}
						}
					}
				}
			}

			for(int y=0; y<height; ++y){
				for(int x=0; x<width; ++x){
					if(tabela[x][y]==1){
						bmp.setPixel(x, y, Color.RED);
						qtd_visiveis++;
					}
				}
			}
			
			// The percentage covers only enclosed white and non-white pixels; white reachable from
			// the border is left out of both counts. Example: 30 enclosed and 70 non-white gives
			// 30.0. Results of 0.03 or less, and an image with neither, are reported as 0.
			double qtd_visiveis_perc = qtd_visiveis*100;

			double aux = qtd_visiveis+qtd_invisiveis;
			qtd_visiveis_perc = qtd_visiveis_perc/aux;
			if(aux == 0 || qtd_visiveis_perc <= 0.03){
				qtd_visiveis_perc = 0.0;
			}
				
			ActivityDetails.resultado=qtd_visiveis_perc;
			// a is the enclosed share and b the non-white share of the same total. With 30 and 70,
			// a = 0.3, b = 0.7 and k ≈ 2.33. When nothing is enclosed, a is 0 and k has no value,
			// so the index is reported as 0.
			double a = 1-(qtd_invisiveis/aux);
			double b = 1-(qtd_visiveis/aux);
			double p = 0.65; 
			double k = b/a; 
			// Algebraically this is a*b*(1-k)*ln(1-b)/p. With a = 0.3 and b = 0.7 it comes to
			// about 0.52.
			double DOIe = -a*(Math.log(k)/p) * (((1-k)*Math.log(1-b))/((Math.log(k))/b)) * -1;
			ActivityDetails.LAIe=qtd_visiveis > 0 ? DOIe : 0;
			
			// The dialog is dismissed before this activity finishes and the results screen opens.
			barProgressDialog.dismiss();
			finish();
			startActivity(new Intent(this,ActivityDetails.class));

		}
	}

	// Function to calculate the image size
	public int calculateSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Copies bmpSalvo pixel by pixel into a new RGB_565 bitmap, so drawing onto bmp leaves
	 * bmpSalvo unchanged. It also resets width, height and pix to match that image.
	 */
	public void Segmentar() {

		bmp = bmpSalvo;
		width = bmp.getWidth();
		height = bmp.getHeight();
		pix = new int[width * height]; //guarda a matriz 
		bmp.getPixels(pix, 0, width, 0, 0, width, height);//desenha nesse array (velho)
		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);//desenha nesse (novo bmp)
		bmp.setPixels(pix, 0, width, 0, 0, width, height);
		pix2=pix;

		chosenImageView.setImageBitmap(bmp);
		
	}

	/**
	 * Straight-line distance between the first two pointers; it is only valid once a second finger
	 * is down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Draws one marker or curve pixel; those that fall outside the image are left out. */
	private void setPixelInside(int x, int y, int color) {
		if (x >= 0 && x < width && y >= 0 && y < height) {
			bmp.setPixel(x, y, color);
		}
	}

	/**
	 * Writes the average of the first two pointer positions into point, so no new object is made
	 * on each event.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Settings is answered only on the start screen.
		menu.removeItem(R.id.action_settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_about:
			startActivity(new Intent(this,ActivityAbout.class));
			return true;
		case R.id.action_developer:
			startActivity(new Intent(this,ActivityDeveloper.class));
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			// Unhandled items also return true, which marks them as consumed.
			return true;
		}
	}

	/**
	 * A horizontal progress bar with a maximum of 20. A worker thread sleeps 2 s between steps and
	 * posts +2 increments to the main thread through updateBarHandler, and it stops once progress
	 * equals the maximum. Any exception ends the thread silently.
	 */
	public void launchBarDialog() {
		barProgressDialog = new ProgressDialog(ActivityMain.this);

		barProgressDialog.setTitle("Downloading Image ...");
		barProgressDialog.setMessage("Download in progress ...");
		barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL
				);
		barProgressDialog.setProgress(0);
		barProgressDialog.setMax(20);
		barProgressDialog.show();
		updateBarHandler = new Handler();

		// Mock Progress
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (barProgressDialog.getProgress() <= barProgressDialog
							.getMax()) {
						Thread.sleep(2000);

						updateBarHandler.post(new Runnable() {
							@Override
							public void run() {

								// increases Dialog by 2 ...
								barProgressDialog.incrementProgressBy(2);
							}
						});
						if (barProgressDialog.getProgress() == barProgressDialog
								.getMax()) {
							barProgressDialog.dismiss();
							break;
						}
					}
				} catch (Exception e) {

				}
			}
		}).start();

	}
}
