/*
 * Static AWT helpers that scale, copy, round-clip, overlay and annotate images, and that find a QR
 * code inside a poster so a new code can be pasted over it. The QR path decodes the poster through
 * QrcodeService and reads its three finder points. It then estimates a module size with
 * DetectorProxy from a binarized copy of the poster and turns these into a square box and a
 * top-left offset. getMergeImage pastes a resized code into that box, while getQrcodeCoordinate
 * only returns the box. The drawQrcodeWithFrame methods read images from URLs, paste the code onto
 * a background and write a PNG, falling back to HttpsUtil downloads. Many methods catch every
 * exception, log it and return null or one of their inputs instead of throwing.
 */
package com.ixtavan.umgzh.dal.util;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.ixtavan.umgzh.dal.bo.QrcodeCoordinateBo;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {

	private static final Logger log = LoggerFactory.getLogger(ImageUtils.class);


	/**
	 * Scales the image smoothly to width x height and redraws it into a new BufferedImage of the
	 * source's own type, so the input is left unchanged. Both sizes must be positive and the
	 * source type must be one the BufferedImage constructor accepts (not TYPE_CUSTOM), or an
	 * IllegalArgumentException reaches the caller.
	 */
	public static BufferedImage resizeImage(BufferedImage image, Integer width, Integer height) {
		Image scaledImage = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);

		BufferedImage tag = new BufferedImage(width.intValue(), height.intValue(),
				image.getType());

		Graphics g = tag.getGraphics();
		g.drawImage(scaledImage, 0, 0, null); // 绘制处理后的图
		g.dispose();
		return tag;
	}

	public static BufferedImage mergeImages(BufferedImage backgroundImage, BufferedImage frontImage, Integer posX, Integer posY) {
		// Resizing to the background's own size yields a fresh copy, so the front image is drawn
		// onto the copy and the caller's background is left unchanged.
		BufferedImage backgroundImageCopy = resizeImage(backgroundImage, backgroundImage.getWidth(), backgroundImage.getHeight());

		log.info("posX : " + posX + ", posY : " + posY);
		Graphics2D graph = backgroundImageCopy.createGraphics();
		// The front image is drawn at its own size with its top-left corner at (posX, posY); any
		// part past the background's edges is clipped.
		graph.drawImage(frontImage, posX, posY, frontImage.getWidth(), frontImage.getHeight(), null);
		graph.dispose();

		return backgroundImageCopy;
	}

	/**
	 * Draws on the passed image in place and returns nothing. As with Graphics2D.drawString, posY
	 * is the text baseline rather than its top, and an exception such as the one from a null
	 * content string is only logged.
	 */
	public static void drawString(BufferedImage backgroudImage , String content, Color color,
			Font font, Integer posX, Integer posY) {
		try {
			Graphics2D graph = backgroudImage.createGraphics();
			
			graph.setColor(color);
			graph.setFont(font);
			graph.drawString(content, posX, posY);  
			  
		    graph.dispose();
		}catch(Exception ex) {
			log.info("exception: {}", ex);
		}	 
	}

	/**
	 * Same QR placement as the public three-argument getMergeImage but without the avatar and text
	 * overlay: returns qrCodeImage when no code is found, sharePhotoImage after the paste, and
	 * null if any later step throws.
	 */
	private BufferedImage getMergeImage(BufferedImage qrCodeImage, BufferedImage sharePhotoImage) {
		
		Result decodeResult = QrcodeService.decode(sharePhotoImage);
		if(null == decodeResult) {
			log.info("failed to decode qrcode from poster image. 不能识别海报中的二维码");
			return qrCodeImage;
		}
        
		try { 
       ResultPoint[] resultPoints = decodeResult.getResultPoints();
		 
		 ResultPoint bottomLeft = resultPoints[0];
		 ResultPoint topLeft = resultPoints[1];
		 ResultPoint topRight = resultPoints[2]; 
		 
		 BufferedImageLuminanceSource bils = new BufferedImageLuminanceSource(sharePhotoImage);  
		 HybridBinarizer hb = new HybridBinarizer(bils);  
		 BitMatrix bm = hb.getBlackMatrix();

		 
		 DetectorProxy detectorProxy = new DetectorProxy(bm);  
        
		 float moduleSize = detectorProxy.calculateModuleSize(topLeft, topRight, bottomLeft);
		 int width = Math.round(topRight.getX() - topLeft.getX() + moduleSize*9);
		 width += 7;
		 int height = Math.round(bottomLeft.getY() - topLeft.getY() + moduleSize*9);
		 height += 7;
		 
		 if(width > height)
			 height = width;
		 else
			 width = height;
		 
		 // These three steps do inline what resizeImage does.
		 Image scaledImage = qrCodeImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);

		 BufferedImage tag = new BufferedImage(width, height, 
				 qrCodeImage.getType());

		 Graphics g = tag.getGraphics();
		 g.drawImage(scaledImage, 0, 0, null); // 绘制处理后的图
		 g.dispose();  
		 
		 QrcodeService.mergeImageV2(sharePhotoImage,tag, Math.round(topLeft.getX() - 4.5f*moduleSize)-7, Math.round(topLeft.getY() - 4.5f*moduleSize)-7);
		 return sharePhotoImage;
		}catch(Exception ex) {
			 log.info("exception: {}", ex);
		} 
        return null;
	}
	
	/**
	 * Reads the file with ImageIO and rounds its corners; a missing or unreadable file ends in a
	 * caught exception and yields null.
	 */
	public static BufferedImage makeRoundedCornerByFile(String filePath, Integer width, Integer height, Integer cornerRadius) {
 		 

        try { 
        	BufferedImage image = ImageIO.read(new File(filePath));

        	return makeRoundedCornor(image, width, height, cornerRadius);
        } 
        catch (Exception ex) { 
            log.info("exception: {}", ex);
            return null;
        }
    }
	
	/**
	 * Resizes only when both width and height are given; otherwise the image keeps its own size.
	 * cornerRadius is used as both arc width and arc height of the clip, and Java2D limits an arc
	 * to the rectangle's side, so 360 on an 80x80 output (as getMergeImage uses) gives a circle.
	 */
	public static BufferedImage makeRoundedCornor(BufferedImage image, Integer width, Integer height, Integer cornerRadius) {
		  
        try { 
        	if(width != null && height != null) {
        		image = resizeImage(image, width, height);
        	} else {
        		width = image.getWidth();
        		height = image.getHeight();
        	}
            // ARGB is needed so the area outside the rounded shape stays transparent.
            BufferedImage outputImage = new BufferedImage(width, height, 
                    BufferedImage.TYPE_INT_ARGB); 
            Graphics2D g2 = outputImage.createGraphics(); 
            // Fake soft-clipping by first drawing the desired clip shape 
            // in fully opaque white with antialiasing enabled...
            g2.setComposite(AlphaComposite.Src); 
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON); 
            g2.setColor(Color.WHITE); 
            g2.fill(new RoundRectangle2D.Float(0, 0, width, height, cornerRadius, 
                    cornerRadius)); 

            // ... then compositing the image on top,
            // using the white shape from above as alpha source
            g2.setComposite(AlphaComposite.SrcAtop); 
            // With SrcAtop the image's pixels take the alpha already written by the white shape,
            // so they show only inside the rounded rectangle.
            g2.drawImage(image, 0, 0, null); 

            g2.dispose(); 

            return outputImage; 
        } 
        catch (Exception ex) { 
            log.info("exception: {}", ex);
            return null;
        }
    }
	
	/**
	 * A blank URL returns null at once. After any failure the same load is tried a second time,
	 * and only a second failure is logged and returns null. ImageIO is not used here: a failed
	 * ImageIcon load reports a width of -1, which makes the constructor in bufferImage throw and
	 * so also reaches the retry.
	 */
	public static BufferedImage makeRoundedCornerByUrl(String url, Integer width, Integer height, Integer cornerRadius) {
		
        if(StringUtils.isBlank(url)) {
        	return null;
        }
         
        try { 
            Image image = new ImageIcon(new URL(url)).getImage();
            
            BufferedImage posterImage = bufferImage(image,BufferedImage.TYPE_INT_RGB);
            
            return makeRoundedCornor(posterImage, width, height, cornerRadius);
            
        } 
        catch (Exception ex) {  
        	try {
                Image image = new ImageIcon(new URL(url)).getImage();
                
                BufferedImage posterImage = bufferImage(image,BufferedImage.TYPE_INT_RGB);
                
                return makeRoundedCornor(posterImage, width, height, cornerRadius);
                
        	}catch(Exception ex2) {
        		log.error("邀请卡用户头像获取失败: url:{}, ex: ", url, ex2);
                return null;
        	}
        }

    }
	
	/**
	 * Copies an AWT Image into a new BufferedImage of the given type by drawing it at the origin.
	 * The Image must already be loaded, because a width or height of -1 makes the constructor
	 * throw.
	 */
	public static BufferedImage bufferImage(Image image,int type) {
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		BufferedImage newImage = new BufferedImage(width, height, type);
		Graphics2D g = newImage.createGraphics();
		g.drawImage(image, null, null);
		return newImage;
	}
	
	/**
	 * Tests each suffix in turn, so a later match would overwrite an earlier one. Only all-lower
	 * or all-upper suffixes match, so ".Png" gives null. The returned names differ in case, and a
	 * null argument throws NullPointerException.
	 */
	public static String getPicType(String photoFileUrl) {
		String picType = null;
		if (photoFileUrl.endsWith(".jpeg") || photoFileUrl.endsWith(".JPEG")) {
			picType = "JPEG";
		}

		if (photoFileUrl.endsWith(".jpg") || photoFileUrl.endsWith(".JPG")) {
			picType = "jpg";
		}

		if (photoFileUrl.endsWith(".GIF") || photoFileUrl.endsWith(".gif")) {
			picType = "GIF";
		}

		if (photoFileUrl.endsWith(".TIFF") || photoFileUrl.endsWith(".tiff")) {
			picType = "TIFF";
		}

		if (photoFileUrl.endsWith(".PNG") || photoFileUrl.endsWith(".png")) {
			picType = "png";
		}
		
		return picType;
	}

	/**
	 * Finds the QR code in the poster, pastes qrCodeImage resized over it, then adds a round
	 * avatar and two text lines on a copy. Returns qrCodeImage if no code is decoded, the poster
	 * with only the code pasted if the overlay fails, and null if the placement throws.
	 */
	public static BufferedImage getMergeImage(BufferedImage qrCodeImage, BufferedImage sharePhotoImage, String openId) {
		
		Result decodeResult = QrcodeService.decode(sharePhotoImage);
		if(null == decodeResult) {
			log.info("failed to decode qrcode from poster image. 不能识别海报中的二维码");
			return qrCodeImage;
		}
        
		try { 
       ResultPoint[] resultPoints = decodeResult.getResultPoints();
		 
		 // ZXing gives a QR code's finder centres in bottom-left, top-left, top-right order, which
		 // these three indexes rely on.
		 ResultPoint bottomLeft = resultPoints[0];
		 ResultPoint topLeft = resultPoints[1];
		 ResultPoint topRight = resultPoints[2]; 
		 
		 BufferedImageLuminanceSource bils = new BufferedImageLuminanceSource(sharePhotoImage);  
		 HybridBinarizer hb = new HybridBinarizer(bils);  
		 BitMatrix bm = hb.getBlackMatrix();

		 
		 DetectorProxy detectorProxy = new DetectorProxy(bm);  
        
		 // The module size is the pixel size of one QR cell, estimated from the binarized poster
		 // and the three finder centres.
		 float moduleSize = detectorProxy.calculateModuleSize(topLeft, topRight, bottomLeft);
		 // Each side is the centre-to-centre span plus nine modules and seven pixels; for example
		 // top-left x 100, top-right x 300 and module 5 give round(200 + 45) + 7 = 252.
		 int width = Math.round(topRight.getX() - topLeft.getX() + moduleSize*9);
		 width += 7;
		 int height = Math.round(bottomLeft.getY() - topLeft.getY() + moduleSize*9);
		 height += 7;
		 
		 // The larger side is used for both so the pasted code stays square.
		 if(width > height)
			 height = width;
		 else
			 width = height;
		 
		 BufferedImage tag = resizeImage(qrCodeImage, width, height);
		 // The offset steps back 4.5 modules and 7 pixels from the top-left finder centre; with x
		 // 100 and module 5 that is round(77.5) - 7 = 71.
		 QrcodeService.mergeImageV2(sharePhotoImage,tag, Math.round(topLeft.getX() - 4.5f*moduleSize)-7, Math.round(topLeft.getY() - 4.5f*moduleSize)-7);
		 
		 try {
			 //绘制用户头像和昵称
				String headImgUrl = "http://avatar.example/mmopen/head/0";
				String nickName = "你好";
				
				BufferedImage headImg = makeRoundedCornerByUrl(headImgUrl, 80, 80, 360);

				// mergeImages returns a copy, so the avatar and the text below go onto that copy,
				// while sharePhotoImage keeps only the pasted code.
				BufferedImage mergeHeadImg = mergeImages(sharePhotoImage, headImg, 168, 62);

				Font font = new Font("宋体", Font.PLAIN, 26);
				Color color = new Color(188, 151, 107);
				drawString(mergeHeadImg, nickName, color, font, 268, 88);
				drawString(mergeHeadImg, "我发现了好东西，邀请与您分享~", color, font, 268, 134);
		 
				return mergeHeadImg;
		 }catch(Exception ex) {
			 log.info("exception: {}", ex);
			 return sharePhotoImage;
		 }
		}catch(Exception ex) {
			 log.info("exception: {}", ex);
		} 
        return null;
	}
	
	/**
	 * Returns false only for a non-blank URL that starts with the fixed file-server qrCode prefix;
	 * a blank or any other URL gives true.
	 */
	public static Boolean judgeQrcodeByOwner(String url) {
		if(StringUtils.isBlank(url)) {
			return true;
		}
		
		if(url.startsWith("http://file.example/stormEarth/robotFiles/qrCode")) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Pastes the code at (125, 150) on a fixed frame image only when it is exactly 430x430 pixels,
	 * then writes a PNG to filepath. Any other size saves the code as downloaded through
	 * HttpsUtil, tried twice. A failed read, including a null image, is only logged by the outer
	 * catch.
	 */
	public static void drawQrcodeWithFrame(String qrcodeUrl, String filepath) {
		try {
 			String backgroundUrl = "http://img.example/uqun/qrcode_frame_new.jpg";

 			
			BufferedImage  backgroundImage = ImageIO.read(new URL(backgroundUrl));
			BufferedImage  qrcodeImage = ImageIO.read(new URL(qrcodeUrl));

			if(qrcodeImage.getWidth() == 430 && qrcodeImage.getHeight()==430) {
		 	  BufferedImage mergedImage = mergeImages(backgroundImage, qrcodeImage, 125, 150);
			  ImageIO.write(mergedImage,"png", new File(filepath));
		      
			}else {
				try {
					HttpsUtil.readAndSaveImage(qrcodeUrl, filepath);
				}catch(Exception ex) {
					try {
						HttpsUtil.readAndSaveImage(qrcodeUrl, filepath);
					}catch(Exception ex2) {
						log.error("下载二维码图片失败, qrcodeUrl: {}", qrcodeUrl);
					}
				}
			}
			
		}catch(Exception ex) {
			log.error("qrcodeUrl: {}, filepath: {}", qrcodeUrl, filepath);
			log.info("exception: {}", ex);
		}
		
	}
	
	/**
	 * Resizes the code to width x height, pastes it at (posX, posY) on the background and writes a
	 * PNG. If that step throws, for example on a null size or an unreadable image, the code is
	 * saved unchanged via HttpsUtil, with one retry. An exception while reading either URL is only
	 * logged and nothing is written.
	 */
	public static void drawQrcodeWithFrame(String qrcodeUrl,  String backgroundUrl, String filepath, Integer posX, Integer posY, Integer width, Integer height) {
		try {
			BufferedImage  backgroundImage = ImageIO.read(new URL(backgroundUrl));
			BufferedImage  qrcodeImage = ImageIO.read(new URL(qrcodeUrl));
			
		 	try {
		 	BufferedImage resizeImage = resizeImage(qrcodeImage, width, height);
		 	  BufferedImage mergedImage = mergeImages(backgroundImage, resizeImage, posX, posY);
			  ImageIO.write(mergedImage,"png", new File(filepath));
		 	}catch(Exception ex) {
		 		try {
			 	  HttpsUtil.readAndSaveImage(qrcodeUrl, filepath);
		 		}catch(Exception ex2) {
		 			try {
		 			  HttpsUtil.readAndSaveImage(qrcodeUrl, filepath);
		 		   }catch(Exception ex3) {
					 log.error("下载二维码图片失败, qrcodeUrl: {}", qrcodeUrl);
		 		   }
		 		}
		 	}
			
		}catch(Exception ex) {
			log.info("exception: {}", ex);
		}
		
	}
	
	/**
	 * Uses the same finder-point geometry as getMergeImage and returns the square box and its
	 * top-left offset without drawing. Returns null when the code is not decoded or any step
	 * throws.
	 */
	public static QrcodeCoordinateBo getQrcodeCoordinate(String imgUrl) {
		 
		try {
			BufferedImage sharePhotoImage = ImageIO.read(new URL(imgUrl));
			// The URL is read a second time when the first read gives no image or a zero width.
			if(sharePhotoImage == null || sharePhotoImage.getWidth() == 0) {
				sharePhotoImage = ImageIO.read(new URL(imgUrl));
			}
		Result decodeResult = QrcodeService.decode(sharePhotoImage);
		if(null == decodeResult) {
			log.info("failed to decode qrcode from poster image. 不能识别海报中的二维码");
			return null;
		}
        
		
       ResultPoint[] resultPoints = decodeResult.getResultPoints();
		 
		 ResultPoint bottomLeft = resultPoints[0];
		 ResultPoint topLeft = resultPoints[1];
		 ResultPoint topRight = resultPoints[2]; 
		 
		 BufferedImageLuminanceSource bils = new BufferedImageLuminanceSource(sharePhotoImage);  
		 HybridBinarizer hb = new HybridBinarizer(bils);  
		 BitMatrix bm = hb.getBlackMatrix();

		 
		 DetectorProxy detectorProxy = new DetectorProxy(bm);  
        
		 float moduleSize = detectorProxy.calculateModuleSize(topLeft, topRight, bottomLeft);
		 int width = Math.round(topRight.getX() - topLeft.getX() + moduleSize*9);
		 width += 7;
		 int height = Math.round(bottomLeft.getY() - topLeft.getY() + moduleSize*9);
		 height += 7;
		 
		 if(width > height)
			 height = width;
		 else
			 width = height;
		 Integer posx = Math.round(topLeft.getX() - 4.5f*moduleSize)-7;
		 Integer posy = Math.round(topLeft.getY() - 4.5f*moduleSize)-7;
		 
		   return new QrcodeCoordinateBo(posx, posy, width, height);
		}catch(Exception ex) {
			 log.info("exception: {}", ex);
		} 
        return null;
		 
	}
	
	
	
	/**
	 * Only declares sample URLs; it performs no image operation.
	 */
	public static void main(String[] args) throws IOException {
		
		String postUrl = "http://test-img.example/000000_poster.jpeg";
		String qrcodeUrl = "http://qrcode.example/mmbiz_jpg/qrcode/0?wx_fmt=jpeg";
		String headImg = "http://avatar.example/mmopen/head/0";
		String postUrl2 = "http://file.example/stormEarth/robotFiles/imgMsg/0000000000@chatroom/000000000000000000.png";
        
	}
	
}
