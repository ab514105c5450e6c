/*
 * Static helpers for the contact photo flow: naming and writing image files, launching the camera,
 * gallery, crop and preview screens with fixed request codes, telling GIF from other picked
 * images, and decoding a picture scaled and rotated to fit a view. The only shared state is the
 * name seed, which seedLocker guards so that generated file names keep increasing across threads.
 * startCamera and startAlbum use request codes 1 and 2, the crop launchers use 3 and the preview
 * launcher uses 6. processUri returns the GIF or not-GIF result that separates the cases
 * goGifActivityFromAlbum and goCropImageFromAlbum2 handle.
 */
package com.syvaria.contact.ui.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.syvaria.common.util.ContentUtil;
import com.syvaria.common.util.FileUtil;
import com.syvaria.common.util.GeometryUtil;
import com.syvaria.common.util.PictureUtil;
import com.syvaria.common.util.ThumbnailUtils;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.common.util.UiUtil;
import com.syvaria.contact.biz.inner.ExternalProvider;
import com.syvaria.contact.biz.model.ExternalContent;
import com.syvaria.family.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class CameraUtil {
	
	private static final String TAG = "CameraUtil";
	
	/**
	 * Lock for seedNumber, which holds the last number handed out as a file name, so two callers
	 * never get the same name.
	 */
	private static Object seedLocker = new Object();
	private static long seedNumber = 0;
	
	public static final int ACTION_NULL = 0;
	public static final int ACTION_CAMERA = 1;
	public static final int ACTION_ALBUM = 2;
	
	public static final int IMAGE_TYPE_JPEG = 1;
	public static final int IMAGE_TYPE_PNG = 2;
	public static final int IMAGE_TYPE_GIF = 3;
	
	public static final int IMAGE_MAX_WIDTH = 1080;
	public static final int IMAGE_MAX_HEIGHT = 1080;
	public static final int IMAGE_DEFAULT_WIDTH = 100;
	public static final int IMAGE_DEFAULT_HEIGHT = 100;
	
	public static final int IMAGE_DEFAULT_QUALITY = 100;
	
	public static final int COMPOSING_NULL = 0;
	public static final int COMPOSING_HORIZONTAL = 1;
	public static final int COMPOSING_VERTICAL = 2;
	
	public static final int URI_RESULT_NULL = 0;
	public static final int URI_RESULT_ILLEGAL_PARAM = 1;
	public static final int URI_RESULT_NOT_SUPPORT = 2;
	public static final int URI_RESULT_GIF = 3;
	public static final int URI_RESULT_NOT_GIF = 4;
	
	public static final int MODE_NULL = 0;
	public static final int MODE_DRAG = 1;
	public static final int MODE_ZOOM = 2;
	public static final int MODE_ROTATE = 3;
	
	public static final String EXT_DAT = "dat";  
	
	/**
	 * Every generated name ends in EXT_DAT, whatever image format the bytes are later written in.
	 */
	public static String generateImgName(int saveType) {
		return getImageName(EXT_DAT);
	}
	
	public static String generateCustomName() {
		return getImageName(EXT_DAT);
	}
	
	/**
	 * Uses the current millisecond time, but if the clock has not moved past the last name it
	 * takes the last number plus one; e.g. seedNumber 5000 and a clock reading 5000 give
	 * "5001.dat".
	 */
	private static String getImageName(String ext) {
		synchronized(seedLocker) {
			long n = System.currentTimeMillis();
			if (n <= seedNumber) { 
				n = seedNumber + 1;
			}
			seedNumber = n;
			return String.format("%d.%s", seedNumber, ext);
		}
	}	
	
	public static float getDistance(PointF pointF1, PointF pointF2) {
		return GeometryUtil.getDistance(pointF1.x, pointF1.y, pointF2.x, pointF2.y);
	}
	
	/**
	 * Reads pointers 0 and 1, so the event must carry at least two pointers, as in a pinch
	 * gesture.
	 */
	public static float getDistance(MotionEvent event) {
		return GeometryUtil.getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
	}
	
	public static PointF getMiddlePoint(MotionEvent event) {
		return GeometryUtil.getMiddlePoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
	}	
	
	/**
	 * Returns null when the bitmap is null, the folder cannot be made or the file cannot be
	 * opened; result 2 means the write failed, and result 1 comes with the absolute saved path.
	 */
	public static SaveResult saveBitmap(Bitmap b, String savePath, String savedName, int saveType, int quality) {
		if (b == null) {
			return null;
		}
		
		SaveResult saveResult = new SaveResult();
		
		File f = new File(savePath);
		if (!f.exists()) {
			Log.d(TAG, "save, file not exits, create folder=" + savePath);
			if (!f.mkdirs()) {
				Log.d(TAG, "save, mkdirs failed");
				return null;
			}
		}
		
		// Plain string joining, so savePath must already end with a separator.
		File file = new File(savePath + savedName);
		Log.d(TAG, "save, file=" + file.getAbsolutePath());
		// A failure here is only logged; opening the stream below decides whether saving goes on.
		try {
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}	
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (fos == null) {
			Log.d(TAG, "save, FileOutputStream is null");
			return null;
		}
		
		// Any type other than IMAGE_TYPE_JPEG, GIF included, is written as PNG.
		Bitmap.CompressFormat cf = Bitmap.CompressFormat.PNG;
		if (saveType == IMAGE_TYPE_JPEG) {
			cf = Bitmap.CompressFormat.JPEG;
		}
		// Quality is clamped to 1..100; e.g. 0 becomes 1 and 150 becomes 100.
		if (quality <= 0) {
			quality = 1;
		}
		
		if (quality > 100) {
			quality = 100;
		}
		
		// The image is compressed fully into memory first and then copied to the file in one
		// write.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		b.compress(cf, quality, baos);		
		try {
			baos.writeTo(fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			saveResult.result = 2;
			return saveResult;
		} finally {
			try {
				fos.close();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		
		saveResult.result = 1;
		saveResult.savedPath = file.getAbsolutePath();
		return saveResult;
	}
	
	/**
	 * Writes the array unchanged to a new ".dat" file under savePath, using the same result codes
	 * as saveBitmap: null for no data or no folder, 2 for a write failure, 1 with the path on
	 * success.
	 */
	public static SaveResult saveByte(byte[] data, String savePath) {
		if (data == null) {
			return null;
		}
		
		SaveResult saveResult = new SaveResult();
		
		File f = new File(savePath);
		if (!f.exists()) {
			Log.d(TAG, "saveByte, file not exits, create folder=" + savePath);
			if (!f.mkdirs()) {
				Log.d(TAG, "saveByte, mkdirs failed");
				return null;
			}
		}
		
		File file = new File(savePath + generateCustomName());
		Log.d(TAG, "saveByte, file=" + file.getAbsolutePath());
		try {
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}	
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			saveResult.result = 2;
			return saveResult;
		} finally {
			// Covers the case where the stream opened but the write threw before the close above.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		saveResult.result = 1;
		saveResult.savedPath = file.getAbsolutePath();
		return saveResult;
	}	
	
	/**
	 * Maps the rectangle (0,0,width,height) through the matrix to get the drawn bounds; e.g. scale
	 * 2 then translate (10,0) turns 100x50 into (10,0,210,100).
	 */
	public static RectF getCurrentRect(Matrix matrix, int width, int height) {
		RectF originRectF = new RectF(0, 0, width, height);
		RectF currentRectF = new RectF();
		matrix.mapRect(currentRectF, originRectF);
		return currentRectF;
	}
	
	/**
	 * Window position with the visible frame's top subtracted, so the top is measured from below
	 * the status bar; e.g. a window y of 300 and a frame top of 75 give a top of 225.
	 */
	public static Rect getRectNoStatusBar(View view) {
		int[] xyInt = new int[2];
		view.getLocationInWindow(xyInt);
		
		Rect rectDisplay = new Rect();
		view.getWindowVisibleDisplayFrame(rectDisplay);

		Rect rect = new Rect();
		rect.left = xyInt[0];
		rect.top = xyInt[1] - rectDisplay.top;
		rect.right = rect.left + view.getWidth();
		rect.bottom = rect.top + view.getHeight();
		
		return rect;
	}	
	
	/**
	 * Opens the crop screen for a camera shot with request code 3, passing the output format,
	 * quality, size limits and save folder.
	 */
	public static void goCropImageFromCamera2(CameraImageInfo imageInfo) {
		Intent cropIntent = new Intent(imageInfo.srcActivity, CropImageActivity2.class);
		cropIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		cropIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		cropIntent.putExtra("extra_action", ACTION_CAMERA);
		cropIntent.putExtra("extra_image_uri", imageInfo.imgUri);
		
		cropIntent.putExtra("extra_saved_image_type", imageInfo.savedImageType);
		cropIntent.putExtra("extra_saved_image_quality", imageInfo.savedImageQuality);
		cropIntent.putExtra("extra_saved_image_max_width", imageInfo.savedImageMaxWidth);
		cropIntent.putExtra("extra_saved_image_max_height", imageInfo.savedImageMaxHeight);
		cropIntent.putExtra("extra_image_save_path", imageInfo.imgSavePath);
		
		imageInfo.srcActivity.startActivityForResult(cropIntent, 3);		
	}	
	
	/**
	 * Opens the preview screen with request code 6, passing only the action and the image URI.
	 */
	public static void goPreviewImageFromCamera(CameraImageInfo imageInfo) {
		Intent previewIntent = new Intent(imageInfo.srcActivity, PreviewActivity.class);
		previewIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		previewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		previewIntent.putExtra("extra_action", ACTION_CAMERA);
		previewIntent.putExtra("extra_image_uri", imageInfo.imgUri);
		imageInfo.srcActivity.startActivityForResult(previewIntent, 6);			
	}
	/**
	 * No screen is opened for a GIF; the user only sees a short unsupported-type message.
	 */
	public static void goGifActivityFromAlbum(Context context, String uriStr) {
		ToastUtil.showTimeShort(UiUtil.getString(context, R.string.camera_unsupported_file_type));
		Log.d(TAG, "goGifActivity, image is gif");
	}	
	
	/**
	 * Same crop request code 3 as the camera path, but marked ACTION_ALBUM and sent without a save
	 * folder.
	 */
	public static void goCropImageFromAlbum2(CameraImageInfo imageInfo) {
		Log.d(TAG, "goCameraActivity, image is not gif");
		Intent cropIntent = new Intent(imageInfo.srcActivity, CropImageActivity2.class);
		cropIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		cropIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		cropIntent.putExtra("extra_action", ACTION_ALBUM);
		cropIntent.putExtra("extra_image_uri", imageInfo.imgUri);
		cropIntent.putExtra("extra_saved_image_type", imageInfo.savedImageType);
		cropIntent.putExtra("extra_saved_image_quality", imageInfo.savedImageQuality);
		cropIntent.putExtra("extra_saved_image_max_width", imageInfo.savedImageMaxWidth);
		cropIntent.putExtra("extra_saved_image_max_height", imageInfo.savedImageMaxHeight);
		imageInfo.srcActivity.startActivityForResult(cropIntent, 3);		
	}	
	
	public static int processUri(Context context, String uriStr) {
		int res = URI_RESULT_NULL;
		try {
			if (context == null || uriStr == null) {
				return URI_RESULT_ILLEGAL_PARAM;
			}
			if (uriStr.startsWith("content://")) {
				ExternalProvider ep = new ExternalProvider(context.getContentResolver());
				String id = ExternalProvider.getIdFromUri(uriStr);
				id = amendImageId(id);
				ExternalContent ec = null;
				if (id != null) {
					ec = ep.queryById(Long.parseLong(id));
				}
				
				// A missing record counts as not GIF; the MIME check ignores case.
				if (ec != null && ec.mime_type.toLowerCase().equals("image/gif")) {
					Log.d(TAG, "processUri, image is gif");
					return URI_RESULT_GIF;
				}
				else {
					Log.d(TAG, "processUri, image is not gif");
					return URI_RESULT_NOT_GIF;
				}
			}
			else if (uriStr.startsWith("file:///")) {
				int pos = uriStr.lastIndexOf(".");
				if (pos >= 0 && uriStr.length() > (pos + 1)) {
					String gifStr = uriStr.substring(pos + 1);
					if (gifStr.equals("gif")) {
						Log.d(TAG, "processUri, image is gif");
						return URI_RESULT_GIF;
					}
					else {
						Log.d(TAG, "processUri, image is not gif");
						return URI_RESULT_NOT_GIF;
					}
				}
			}
			else {
				Log.d(TAG, "processUri, image not support, uri=" + uriStr);
				return URI_RESULT_NOT_SUPPORT;
			}					
		}
		catch (Exception ex) {
			return URI_RESULT_NULL;
		}
		
		return res;
	}
	
	/**
	 * Makes sure the temp folder and the output file's parent exist, the parent only one level
	 * deep, then asks the capture app to write to that file URI under request code 1.
	 */
	public static void startCamera(Activity activity, String outFilePath) {
		Log.d(TAG, "startCamera, outFilePath=" + outFilePath);

		File tmp = new File(CameraStorage.getTempPath());
		if (!tmp.exists()) {
			tmp.mkdirs();
		}	
		
		File file = new File(outFilePath);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdir();
		}			
		Uri uri = Uri.fromFile(file);

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("android.intent.extra.videoQuality", 1);
	
		activity.startActivityForResult(intent, 1);
	}
	
	/**
	 * Starts a content picker for any image type with request code 2; a failure to start is only
	 * logged.
	 */
	public static void startAlbum(Activity activity) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			activity.startActivityForResult(intent, 2);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Calls Camera.setDisplayOrientation by reflection; if it cannot be found or called, the error
	 * is logged and nothing is thrown.
	 */
	public static void setDisplayOrientation(Camera camera, int displayOrientation) {
		try {
			Method method = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
			if (method != null) {
				method.invoke(camera, new Object[] { displayOrientation });
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}				
	}	

	/**
	 * First reads only the image size, then picks a sample size from the view size, decodes,
	 * applies EXIF rotation and adds a 90 degree turn for a landscape image in a portrait view.
	 * Any Exception or Error, out-of-memory included, gives null.
	 */
	public static Bitmap getMatchedImage(Context context, Uri imgUri, String imgFullName, View iv_camera_content) {
		Bitmap bitmap = null;
		
		try {	
			int newW = iv_camera_content.getWidth();
			int newH = iv_camera_content.getHeight();
			int outW = 0, outH = 0;
			int degrees = 0;
			final BitmapFactory.Options op = new BitmapFactory.Options();
			
			// Bounds-only pass: fills outWidth and outHeight without allocating pixels.
			op.inSampleSize = 1; 
			op.inJustDecodeBounds = true;
			
			if (imgUri == null) {
				if (imgFullName == null || imgFullName.length() == 0) {
					Log.d(TAG, "getMatchedImage, imgFullName is empty");
					return null;	
				}
				
				BitmapFactory.decodeFile(imgFullName, op);
				
				outW = op.outWidth;
				outH = op.outHeight;					
			}
			else {
				// This stream is used up by the size pass, so a fresh one is opened for the real
				// decode below.
				InputStream inputStream = ContentUtil.getStream(context, imgUri);
				if (inputStream == null) {
					Log.d(TAG, "getMatchedImage, inputStream is null, uri=" + imgUri.toString());
					return null;
				}
				
				try {
					BitmapFactory.decodeStream(inputStream, null, op);
				}
				finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				outW = op.outWidth;
				outH = op.outHeight;					
			}
			
			Log.d(TAG, "getMatchedImage, outW=" + outW + ", outH=" + outH);
			
			// A size of -1 means the decoder could not read the image.
			if (op.mCancel || outW == -1 || outH == -1) {
				Log.d(TAG, "getMatchedImage, return, op.mCancel=" + op.mCancel);
				return null;
			}
			
			// If both sizes are zero the decode is skipped and null comes back.
			if (outW != 0 || outH != 0) {
				// Used only in the retry path; e.g. a 720x1280 view allows 1,382,400 pixels.
				int maxNumOfPixels = (int) (newW * newH * 1.5);		
				int minSide = newW < newH ? newW : newH;
				
				// landscape image in a portrait container is rotated to fit
				if (outW > outH && newW < newH) {
					if (degrees == 0) {
						degrees = 90;
					}
					// The rotated image's short side will run along the view's height.
					minSide = newH;
				}
				
				// When the image will be rotated its sides are swapped first; e.g. 4000x3000 into
				// 720x1280 turned 90 degrees gives getSimpleSize(3000,4000,720,1280), which is 4.
				int simpleSize = 1;
				if (degrees == 0) {
					simpleSize = getSimpleSize(outW, outH, newW, newH);
				}
				else {
					simpleSize = getSimpleSize(outH, outW, newW, newH);					
				}
				
				Log.d(TAG, "getMatchedImage, sampleSize=" + simpleSize);
				
				op.inSampleSize = simpleSize;
				op.inJustDecodeBounds = false;
				op.inDither = false;
				op.inPreferredConfig = Bitmap.Config.ARGB_8888;
				
				// A file name is used over the URI when both are given.
				if (!TextUtils.isEmpty(imgFullName)) {
					try {
						bitmap = BitmapFactory.decodeFile(imgFullName, op);
					}
					catch (Exception ex) {
						ex.printStackTrace();
						// On a decode exception the sample size is recomputed from the short side
						// and pixel limit, and the decode is tried once more.
						simpleSize = ThumbnailUtils.computeSampleSize(op, minSide, maxNumOfPixels);
						op.inSampleSize = simpleSize;
						Log.d(TAG, "getMatchedImage, new sampleSize=" + simpleSize);
						bitmap = BitmapFactory.decodeFile(imgFullName, op);
					}
				}
				else {
					InputStream inputStream = ContentUtil.getStream(context, imgUri);
					if (inputStream == null) {
						Log.d(TAG, "getMatchedImage, inputStream is null, 2, uri=" + imgUri.toString());
						return null;
					}
					
					try {
						bitmap = BitmapFactory.decodeStream(inputStream, null, op);
					}
					catch (Exception ex) {
						ex.printStackTrace();
						simpleSize = ThumbnailUtils.computeSampleSize(op, minSide, maxNumOfPixels);
						op.inSampleSize = simpleSize;
						Log.d(TAG, "getMatchedImage, by stream, new sampleSize=" + simpleSize);
						bitmap = BitmapFactory.decodeStream(inputStream, null, op);
					}
					finally {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}						
				
				Log.d(TAG, "getMatchedImage, outW=" + outW + ", outH=" + outH + ", newW=" + newW + ", newH=" + newH + ", degree=" + degrees);
				
				// The EXIF orientation is read from the file name or, for a content URI, from its
				// MediaStore path; the extra turn is then decided again from the already rotated
				// size.
				if (bitmap != null) {
					String filepath = imgFullName;
					if (TextUtils.isEmpty(imgFullName) && imgUri != null) {
						filepath = getContentPath(context, imgUri);
					}
					if (!TextUtils.isEmpty(filepath)) {
						int orientation = PictureUtil.getExifOrientation(filepath);
						Bitmap temp = PictureUtil.rotate(bitmap, orientation);
						if (temp != null) {
							int width = temp.getWidth();
							int height = temp.getHeight();
							if (width > height && newW < newH) {
								degrees = 90;
							}
							else {
								degrees = 0;
							}
							
							// The first bitmap is freed only when rotate returned a new one.
							if (temp != bitmap && !bitmap.isRecycled()) {
								bitmap.recycle();
							}					
							bitmap = temp;
						}
					}

				}
					
				// The source bitmap is freed whether or not the rotated copy was made; if no copy
				// was made, null is returned.
				if (degrees > 0) {
					Matrix m = new Matrix();
					m.postRotate(degrees);
					Bitmap b = null;
					try {
						b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					bitmap.recycle();
					bitmap = b;
					
					if (bitmap == null) {
						Log.d(TAG, "getMatchedImage, bitmap is null");
						return null;
					}
				}				
			}
		} 
		catch (Exception ex) {
			return null;
		}
		catch (Error ex) {
			return null;
		}		
		
		return bitmap;
	}
	
	/**
	 * Drops everything up to and including an encoded colon; e.g. "image%3A42" becomes "42".
	 */
	private static String amendImageId(String id) {
		int ix = id.indexOf("%3A");
		if (ix >= 0) {
			id = id.substring(ix + 3);
		}	
		return id;
	}
	
	
	/**
	 * Integer ratio of image to target on each side, taking the larger, with ratios below 2 giving
	 * 1; e.g. 3000x2000 into 720x1280 gives 2000/1280=1 and 3000/720=4, so 4.
	 */
	private static int getSimpleSize(int outW, int outH, int newW, int newH) {
		if (outW > newW || outH > newH) {
			final int heightRatio = outH / newH;
			final int widthRatio = outW / newW;
			int sampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
			if (sampleSize < 2) {
				sampleSize = 1;
			}
			return sampleSize;
		}
		else {
			return 1;
		}
		
	}	
	
	/**
	 * Reads the DATA column of the first row; a failed query, a missing column or no rows leaves
	 * the result null.
	 */
	private static String getContentPath(Context context, Uri contentUri) {
		String imgPath = null;
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int actual_image_column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				imgPath = cursor.getString(actual_image_column_index);
			}
		}
		catch (Exception e) {
			// path stays null when it cannot be resolved
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}			
		}
		return imgPath;
	}

	/**
	 * A non-empty path is deleted as a file; otherwise the URI's id is parsed as a long and
	 * deleted through the provider, and a non-numeric id throws to the caller.
	 */
	public static void deleteImage(Context context, String filePath, Uri fileUri) {
		Log.d(TAG, "deleteImage, filePath=" + filePath + ", fileUri=" + fileUri);
		
		if (filePath != null && filePath.length() > 0) {
			FileUtil.deleteFile(filePath, null);
		}	
		else if (fileUri != null && fileUri.toString().length() > 0) {
			String id = ExternalProvider.getIdFromUri(fileUri.toString());
			ExternalProvider ep = new ExternalProvider(context.getContentResolver());
			ep.delete(Long.parseLong(id));
		}
	}
}
