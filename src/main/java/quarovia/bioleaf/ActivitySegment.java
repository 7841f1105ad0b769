/*
 * Loads the image in imageFile, shrinks it to about 640×480 and shows a black-and-white mask of
 * it, made in one of two ways: an Otsu threshold on HSL lightness (the default radio button), or
 * an Otsu threshold on the CIELAB a channel that the seek bar can shift. Segmentar runs both
 * segmenters once while sliderSet is 0, which fills the caches pix2, a2, posicao and posicao2. It
 * then sets sliderSet to 1, so the radio, refresh and seek-bar handlers only re-threshold the
 * cached data. The complete button runs BlobDetection on the shown mask, puts the result in
 * ActivityMain.bmpSalvo and returns to ActivityMain.
 */
package quarovia.bioleaf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ActivitySegment extends Activity implements View.OnClickListener {

	static File imageFile;
	int flag_picture=0;
	String imageFileName;
	ImageButton btnCompletePicture,btnRefresh;
	
	static ImageView chosenImageView;
	int width, height;
	int progresso,progresso2;
	int[] pix;
	int[] pix2;
	Matrix matrix;
	/**
	 * bmp is the bitmap currently shown, while bmpSalvo keeps the downsampled source that every
	 * re-segmentation starts from.
	 */
	public static Bitmap bmp;
	public static Bitmap bmpSalvo;
    
	SeekBar seekBar,seekBar2;
	RadioGroup radioGroup;
	RadioButton radio1,radio2;
	TextView Threshold;
	
	/**
	 * 0 means the segmenters must still build their caches and Otsu levels; Segmentar sets it to 1
	 * after the first pass.
	 */
	public  int sliderSet = 0;
	public int slidertype =0;
	/**
	 * posicao is the Otsu level on the shifted a histogram, posicao2 is the Otsu level on
	 * lightness, and posicao3 is posicao moved by the seek-bar offset.
	 */
	public int posicao;
	public int posicao2;
	public int posicao3;
	
	/**
	 * a2 holds each pixel's a value truncated to int, stored column by column at index x * height
	 * + y.
	 */
	public int a2[];
	public int b2[];
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_segment);
		
		//UI
		
		 getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		 getActionBar().setDisplayHomeAsUpEnabled(true);
		 getActionBar().setTitle(R.string.voltar);
		 
		chosenImageView = findViewById(R.id.ChosenImageView);
		btnCompletePicture =findViewById(R.id.btn_complete); 
		btnRefresh =findViewById(R.id.btn_refresh);
		
        seekBar = findViewById(R.id.seekBar);
        Threshold = findViewById(R.id.Threshold);
        
    	radio1 = findViewById(R.id.radioButton);
    	radio2 = findViewById(R.id.radioButton2);
    	radioGroup = findViewById(R.id.radioGroup);
    	
    	// Lightness segmentation is the starting mode, so the threshold seek bar starts disabled.
    	radio2.setChecked(true);
	    seekBar.setEnabled(false);
	    Threshold.setText(R.string.text_threshould);
		
		matrix = new Matrix();
		matrix.setScale(1, 1);
		chosenImageView.setImageMatrix(matrix);
		
		if(flag_picture==1){
			btnCompletePicture.setEnabled(true);
			btnRefresh.setEnabled(true);
		}
			
		btnCompletePicture.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		radio1.setOnClickListener(this);
		radio2.setOnClickListener(this);
		
		//SEEKBAR
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           
		
		         public void onStartTrackingTouch(SeekBar seekBar) {
		         }
		
		         // Segments again only when the thumb is released, not on every progress step.
		         public void onStopTrackingTouch(SeekBar seekBar) {
		        	 bmp = converteRGB(bmpSalvo,progresso);
		        	 chosenImageView.setImageBitmap(bmp);
		         }
		
		         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		             
		        	 progresso = progress;
		         
		         }
		     });
		//fim do seekbar
		     
		 Segmentar(imageFile);
		 
	}
	
	/**
	 * Returns the largest power of two that still leaves both halved sides above the request.
	 * Example: 3264×2448 against 640×480 gives halves 1632 and 1224; sizes 1 and 2 pass the test
	 * and 4 fails (306 is not above 480), so the result is 4 and the decode is 816×612.
	 */
	public int calculateSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	public void Segmentar(File Arquivo)
	{
		Uri uri = Uri.fromFile(Arquivo);
        InputStream in, input;
        try {
        	BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions, and the stream has to be opened again for
			// the real decode because the first one is used up.
			options.inJustDecodeBounds = true;

			in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			
			options.inSampleSize = calculateSize(options,640,480);
            options.inJustDecodeBounds = false;
			        	
      		 input = getContentResolver().openInputStream(uri);
      		 bmp = BitmapFactory.decodeStream(input, null, options);
      		 input.close();
      	
      		 Bitmap bmpMonochrome = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
			 Canvas canvas = new Canvas(bmpMonochrome);
			 Paint paint = new Paint();
			 canvas.drawBitmap(bmp, 0, 0, paint);
			 bmpSalvo = bmp; 
			 progresso = 0;
			 // Both segmenters run here while sliderSet is still 0, so both caches exist before
			 // either mode is picked; the shown result is the lightness mask.
			 bmp = converteRGB(bmpSalvo,progresso); 
			 bmp = RGBsegment(bmpSalvo);
			 sliderSet = 1;
			
			 chosenImageView.setImageBitmap(bmp); 
        	} catch (IOException e) {
        		Log.v("ERROR", e.toString());
        	}
	}
	

	public void onClick(View v) {

		if (v.getId() == R.id.btn_complete){
				
				BlobDetection blob = new BlobDetection(bmp);
				bmp = blob.getBlob(bmp);
				
				ActivityMain.bmpSalvo = bmp;
				finish();
				startActivity (new Intent(this, ActivityMain .class));
				
		}else if (v.getId() == R.id.btn_refresh){
				// Refresh puts the seek bar back at 20, the zero offset, so the a-channel mask
				// uses the plain Otsu level again.
				if(radio1.isChecked()){
					seekBar.setProgress(20);
					bmp = converteRGB(bmpSalvo,20);
				}
				else{
					bmp = RGBsegment(bmpSalvo);
				}
	        	chosenImageView.setImageBitmap(bmp);
		}else if (v.getId() == R.id.radioButton || v.getId() == R.id.radioButton2){
				// By the time the click arrives the group already reports the new selection, so
				// the mode follows the button that was just tapped.
				switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.radioButton:
                	seekBar.setEnabled(true);
                	bmp = converteRGB(bmpSalvo,progresso);
                	break;
                case R.id.radioButton2:
                	seekBar.setEnabled(false);
       				bmp = RGBsegment(bmpSalvo);
                	break;
				}
	        	chosenImageView.setImageBitmap(bmp);
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		imageFileName = "/sdcard/Pictures/foto.jpg";
	}
	
	
	/**
	 * Works on the red channel of pix2. After the first pass pix2 already holds the 0/255 mask,
	 * and because 0 never exceeds posicao2, running it again gives the same mask whenever posicao2
	 * is below 255.
	 */
	protected Bitmap RGBsegment(Bitmap bmp) {
		
		int alpha = 0xFF << 24;
		int height = bmp.getHeight(), width = bmp.getWidth();
		int R, G, B;
		
		if (sliderSet == 0) {

			int[] canal = new int[3];
			pix2 = new int[height * width];
			
			bmp.getPixels(pix2, 0, width, 0, 0, width, height);

			int[] hist = new int[256];
			for (int i = 0; i <= 255; i++)
				hist[i] = 0;
			
			// calcula HSL
			
			for (int y = 0, i = 0; y < height; y++) {
				for (int x = 0; x < width; x++, i++) {

					canal[0] = (pix2[i] >> 16) & 0xff;
					canal[1] = (pix2[i] >> 8) & 0xff;
					canal[2] = pix2[i] & 0xff;
				
							// HSL lightness is the mean of the largest and smallest channel, e.g.
							// RGB (200,100,50) gives (200+50)/2 = 125, which is written as a grey
							// pixel.
							int min = 0, max = 0;
							for (int j = 0; j < 3; j++) {
								if (j == 0) { min = max = canal[j]; }
								else {
									if (min > canal[j]) { min = canal[j]; }
									if (max < canal[j]) { max = canal[j]; }
								}
							}
								int l = (max + min) / 2;
								hist[l] = hist[l] + 1;
								pix2[i] = (0xff << 24) | (l << 16) | (l << 8) | l;
				}
			}
		
			posicao2 = otsu(bmp, height, width, hist);
			
		}
		
		for (int y = 0, i = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i++) {
				
               alpha = 0xFF << 24;
                
               // Pixels brighter than the Otsu level turn white and all others turn black.
               if(((pix2[i]>> 16) & 0xff) > posicao2){
					R = G = B = 255;
               }else{
					R = G = B = 0;
                }
				pix2[i] = alpha | (R << 16) | (G << 8) | B;
				
			}
		}
		
		// RGB_565 is enough here because the output only holds black and white.
		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bmp.setPixels(pix2, 0, width, 0, 0, width, height);
		
		return bmp;
		
	}
	
	protected Bitmap converteRGB(Bitmap bmp, int progresso){
		
		double[] L,a,b;
		int alpha = 0xFF << 24;
		int height = bmp.getHeight(), width = bmp.getWidth();
		int R, G, B;
		
		if (sliderSet == 0) {
			
			L = new double[height * width];
			a = new double[height * width];
			b = new double[height * width];
			
			ColorSpaceConverter converter = new ColorSpaceConverter();
			pix = new int[height * width];
			bmp.getPixels(pix, 0, width, 0, 0, width, height);
			
			
			// calcula Lab
			double[] lab;
			for (int y = 0, i = 0; y < height; y++) {
				for (int x = 0; x < width; x++, i++) {

					R = (pix[i] >> 16 )& 0xff;
	                G = (pix[i] >> 8)& 0xff;
	                B = pix[i] & 0xff;
	
					lab = converter.RGBtoLAB(R,G,B);
					
					// The a values are stored column by column; the threshold loop reads them with
					// the same x * height + y index.
					L[y + x * height] = lab[0];
					a[y + x * height] = lab[1];
					b[y + x * height] = lab[2];
					
				}
			}
			
			// histograma do canal a, deslocado em 100
			int[] hist = new int[201];

			a2 = new int[a.length];

			for (int i = 0; i < a.length; i++)
				a2[i] = (int) a[i];

			for (int i = 0; i < a.length; i++)
				hist[a2[i] + 100]++;
			
			//calcula o threshould otimo
			posicao = otsu(bmp, height, width, hist);
			   
			//deixa o seekbar no padrao
			seekBar.setProgress(20);
			posicao3 = posicao;
		}else{
			// A seek-bar value of 20 is neutral. Example: posicao 110 and progress 35 give 125, so
			// only pixels with a above 25 turn white.
			posicao3 = posicao + (progresso-20);
		}
		
		
		//percorre a imagem
		
		for (int y = 0, i = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i++) {
				
                alpha = 0xFF << 24;
				
                if((a2[x * height + y] + 100) >  posicao3){
					R = G = B = 255;
				}else{
					R = G = B = 0;
                }
				pix[i] = alpha | (R << 16) | (G << 8) | B;
				
			}
		}
		
		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bmp.setPixels(pix, 0, width, 0, 0, width, height);
		
		return bmp;
		
	}
	
	/**
	 * Tries every bin i as the split, with class 1 being the bins below i and class 2 the bins
	 * from i up. It keeps the first i with the largest weighted squared gap between the class
	 * means and the overall mean. Only height * width is used from the arguments, to turn counts
	 * into probabilities, and each candidate rescans the whole histogram.
	 */
	protected int otsu(Bitmap bmp,int height,int width,int[] hist){
		
		int level = 0;
		double efetividade = 0;
		double[] probabilidade = new double[hist.length];
        double meanTotal = 0;
        
        for (int i = 0; i < hist.length; i++) {
            probabilidade[i] = hist[i] / (double) (height * width);
            meanTotal += probabilidade[i] * i;
        }
        
        // escolhe o nivel com a maior variancia entre classes
        for (int i = 0; i < hist.length; i++) {

            double Prob1 = 0;
            double Prob2 = 0;
            // For i = 0 class 1 is empty, so the mean loop never runs and Prob1 never acts as a
            // divisor.
            for (int j = 0; j < i; j++) {
                Prob1 += probabilidade[j];
            }
            for (int j = i; j < hist.length; j++) {
                Prob2 += probabilidade[j];
            }
            double mean = 0;
            for (int g = 0; g < i; g++) {
                mean += probabilidade[g] * g / Prob1;
            }
            double mean2 = 0;            

            for (int g = i; g < hist.length; g++) {
            	mean2 += probabilidade[g] * g / Prob2;
            }

            double diff1 = mean - meanTotal;
            double diff2 = mean2 - meanTotal;
            double variancia = Prob1 * (diff1 * diff1) + Prob2 * (diff2 * diff2);

            // Strict comparison, so on ties the lowest level wins; if no variance is above 0,
            // level stays at 0.
            if (variancia > efetividade) {
                level = i;
                efetividade = variancia;
            }
        }
    return level;
	}
	
	/**
	 * Needs a non-empty array because it starts from a[0]; Min below works the same way.
	 */
	static int Max(int[] a) {
		int max = a[0];
		for (int i = 0; i < a.length; i++) {
			if (max < a[i]) {
				max = a[i];
			}
		}
		return max;
	}

	static int Min(int[] a) {
		int min = a[0];
		for (int i = 0; i < a.length; i++) {
			if (min > a[i]) {
				min = a[i];
			}
		}
		return min;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if( item.getItemId() == android.R.id.home ){
			finish();
		}                             
		// Returns true for every item, including ones other than home, which are otherwise
		// ignored.
		return true;
	}
	
}
