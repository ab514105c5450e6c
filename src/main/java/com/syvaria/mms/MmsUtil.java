/*
 * Turns the parts of an MMS, fetched from XmsBiz by the message's xmsId, into a preview bitmap, a
 * short text summary, or full display text with inline images and tappable audio labels.
 * getMmsContent parses the SMIL part into pages, places each part on the page whose sources name
 * it, renders it through makePart, and appends any unplaced parts afterward. Images are read from
 * the MMS part content provider with a two-pass decode that scales them down before the full
 * bitmap is allocated.
 */
package com.syvaria.mms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.syvaria.common.util.AndroidSystemUtil;
import com.syvaria.common.util.UiUtil;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.MmsInfo;
import com.syvaria.contact.biz.model.MmsPartInfo;
import com.syvaria.family.R;
import com.syvaria.mms.ui.widget.PlayerDialog;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MmsUtil {
	private static final String TYPE_IMG = "[img]";

	public static Bitmap getMmsFirstBitmap(Context context, MmsInfo mms) {
		XmsBiz biz = XmsBiz.getInstance();
		List<MmsPartInfo> listPart = biz.getMmsPartListOf(mms.xmsId);
		if (listPart != null) {
			for (MmsPartInfo part : listPart) {
				// get first image
				if (part.contentType.startsWith("image/")) {
					// Passing width 0 turns off width scaling, so the preview is scaled only
					// against this maximum height; the first image part that decodes is returned.
					int MaxH = context.getResources().getDimensionPixelSize(R.dimen.mms_mms_pic_max_height);
					Bitmap bitmap = getBitmap(context, part.partId, 0, MaxH);
					if (bitmap != null) {
						return bitmap;
					}
				}
			}
		}
		return null;
	}
	public static String getMmsTextPart(MmsInfo mms) {
		XmsBiz biz = XmsBiz.getInstance();
		List<MmsPartInfo> listPart = biz.getMmsPartListOf(mms.xmsId);
		if (listPart != null) {
			StringBuilder sb = new StringBuilder();
			if (!TextUtils.isEmpty(mms.subject)) {
				sb.append(mms.subject + "\n");
			}
			for (MmsPartInfo part : listPart) {
				if (part.contentType.startsWith("text/plain")) {
					if (!TextUtils.isEmpty(part.data) && !TextUtils.isEmpty(part.data.trim())) {
						String content = part.data.trim();
						if (content != null && content.length() > 0) {
							sb.append(content + "\n");
						}
						// The check runs after each part is appended, so the summary can pass 60
						// characters: a 50-character subject and a 40-character text part give 92
						// before the loop stops.
						if (sb.length() > 60) {
							break;
						}

					}
				}
			}
			return sb.toString();
		}
		// Null only when XmsBiz returns no part list; a list with no text parts yields the subject
		// alone or an empty string.
		return null;
	}

	public static Bitmap getBitmap(Context context, long partId, int imgWidth, int imgHeight) {
		Uri uri = Uri.parse("content://mms/part/" + partId);

		Bitmap bitmap = null;
		InputStream in = null;

		try {
			in = context.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		if (in != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image size into opts, which uses up the stream, so a
			// second stream is opened for the real decode.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, opts);
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			opts.inJustDecodeBounds = false;
			opts.inSampleSize = calculateInSampleSize(opts, imgWidth, imgHeight);
			try {
				in = context.getContentResolver().openInputStream(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
			bitmap = BitmapFactory.decodeStream(in, null, opts);
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Uses the width ratio when a positive requested width is exceeded, otherwise the height
	 * ratio, rounded to nearest: width 1200 against 480 gives 2.5, which rounds to 3, and height
	 * 900 against 300 with width 0 gives 3. A request of 0, or an image within the limits, keeps
	 * 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
		final int height = opts.outHeight;
		final int width = opts.outWidth;
		int inSampleSize = 1;

		if (reqWidth > 0 && width > reqWidth) {
			inSampleSize = Math.round((float) width / (float) reqWidth);
		} else if (reqHeight > 0 && height > reqHeight) {
			inSampleSize = Math.round((float) height / (float) reqHeight);
		}

		return inSampleSize;
	}

	public static SpannableStringBuilder getMmsContent(final Context context, MmsInfo mms) {
		if (mms == null) {
			return null;
		}
		SpannableStringBuilder result = new SpannableStringBuilder();
		XmsBiz biz = XmsBiz.getInstance();
		List<MmsPartInfo> listPart = biz.getMmsPartListOf(mms.xmsId);
		if (listPart != null) {
			List<MmsPage> mmsPageList = null;
			// Only the first SMIL part is parsed; if there is none or parsing fails, every named
			// part goes onto a single page.
			for (int i = 0; i < listPart.size(); i++) {
				MmsPartInfo part = listPart.get(i);
				if (part.contentType.startsWith("application/smil")) {
					mmsPageList = analyzingSmilPart(part);
					break;
				}
			}

			int defPageStringLen = 1;
			if (mmsPageList != null) {
				defPageStringLen = mmsPageList.size();
			}
			List<SpannableStringBuilder> pageSb = new ArrayList<SpannableStringBuilder>(1);
			for (int i = 0; i < defPageStringLen; i++) {
				pageSb.add(new SpannableStringBuilder());
			}

			List<MmsPartInfo> missPartInfos = new ArrayList<MmsPartInfo>();
			for (int i = 0; i < listPart.size(); i++) {
				MmsPartInfo part = listPart.get(i);
				String partName = part.cl;
				if (partName == null) {
					missPartInfos.add(part);
					continue;
				}
				SpannableStringBuilder sb = null;
				if (mmsPageList != null) {
					// The loop does not stop at a match, so a part named by several pages lands on
					// the last of them.
					for (int j = 0; j < mmsPageList.size(); j++) {
						MmsPage mmsPage = mmsPageList.get(j);
						if (mmsPage.contains(partName)) {
							sb = pageSb.get(j);
						}
					}
				} else {
					sb = pageSb.get(0);
				}
				// A SMIL part with no page still goes to makePart with a null builder; makePart
				// has no branch for its type, so that builder is never touched.
				if (sb == null && !part.contentType.startsWith("application/smil")) {
					missPartInfos.add(part);
				} else {
					makePart(context, part, sb);
				}
			}
			// Each part that lacks a content location or a page is rendered into its own builder,
			// appended after all pages in list order.
			for (MmsPartInfo missPart : missPartInfos) {
				SpannableStringBuilder sb = new SpannableStringBuilder();
				makePart(context, missPart, sb);
				pageSb.add(sb);
			}

			for (int i = 0; i < pageSb.size(); i++) {
				result.append(pageSb.get(i));
			}

		}

		return result;
	}

	private static void makePart(Context context, final MmsPartInfo part, SpannableStringBuilder sb) {
		if (part.contentType.startsWith("text/plain")) {
			if (!TextUtils.isEmpty(part.data) && part.data.length() > 0) {
				String content = part.data;
				if (content != null && content.length() > 0) {
					sb.append(content + "\n\n");
				}
			}
		} else if (part.contentType.startsWith("video/")) {
			sb.append("[" + UiUtil.getString(context, R.string.mms_mms_video_file) + "]\n\n");
		} else if (part.contentType.startsWith("text/x-vCard")) {
			// vCard parts are not shown
		} else if (part.contentType.startsWith("image/")) {
			int screenWidth = AndroidSystemUtil.getScreenWidth(context);
			// The image is decoded at no more than two thirds of the screen width and then sized
			// to exactly that width, keeping its aspect ratio: maxWidth 720 with a 400x300
			// drawable gives a height of 540.
			int maxWidth = screenWidth * 2 / 3;
			Bitmap bitmap = getBitmap(context, part.partId, maxWidth, 0);
			if (bitmap != null) {
				ImageSpan imgSpan = new ImageSpan(bitmap);
				Drawable d = imgSpan.getDrawable();
				int maxHeight = maxWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
				d.setBounds(0, 0, maxWidth, maxHeight);

				String strSpan = "[img]\n\n";
				sb.append(strSpan);
				// The span covers only the "[img]" text and leaves the two trailing newlines
				// outside it.
				sb.setSpan(imgSpan, sb.length() - strSpan.length(), sb.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else if (part.contentType.startsWith("audio/")) {
			ClickableSpan cs2 = new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					Uri uri = getMmsPartUri(part.partId);
					PlayerDialog pd = new PlayerDialog(context, uri);
					pd.show();
				}

			};
			final String audioText = UiUtil.getString(context, R.string.mms_mms_audio_file);
			sb.append(audioText + "\n\n");
			// The clickable range is the audio label alone and ends before its two newlines; a tap
			// opens a PlayerDialog on that part's content URI.
			sb.setSpan(cs2, sb.length() - audioText.length() - 2, sb.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static List<MmsPage> analyzingSmilPart(MmsPartInfo part) {
		List<MmsPage> result;
		try {
			result = new ArrayList<MmsPage>();
			InputStream is = new ByteArrayInputStream(part.data.getBytes());
			DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
			// Entity references are kept as nodes rather than expanded into their replacement
			// text.
			domfac.setExpandEntityReferences(false);
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			Document doc = dombuilder.parse(is);
			NodeList parElements = doc.getElementsByTagName("par");
			// Each par element becomes one page in document order, holding the src attributes of
			// its direct children.
			for (int i = 0; i < parElements.getLength(); i++) {
				Element parElement = (Element) parElements.item(i);
				NodeList parNodeList = parElement.getChildNodes();
				MmsPage page = new MmsPage();
				for (int j = 0; j < parNodeList.getLength(); j++) {
					Node parNode = parNodeList.item(j);
					String href = null;
					try {
						// A child without attributes, such as a text node, or one without src
						// throws here and is skipped.
						href = parNode.getAttributes().getNamedItem("src").getNodeValue();
					} catch (Exception e) {
					}
					if (href != null) {
						page.srcList.add(href);
					}
				}

				result.add(page);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Null makes getMmsContent fall back to a single page.
			result = null;
		}

		return result;
	}
	private static class MmsPage {
		private List<String> srcList = new ArrayList<String>();

		/**
		 * Matches by substring of the SMIL source: a part named photo.jpg matches a src of
		 * cid:photo.jpg as well as photo.jpg.
		 */
		private boolean contains(String src) {
			for (String value : srcList) {
				if (value.contains(src)) {
					return true;
				}
			}
			return false;
		}
	}
	private static Uri getMmsPartUri(long partId) {
		return Uri.parse("content://mms/part/" + partId);
	}
}
