/*
 * Command-line tool that stamps a version string onto a splash image. It takes five arguments:
 * font file, base image, output file, version and a format pattern. It draws the formatted text in
 * a 12pt kerned light-gray font, centered horizontally near the bottom edge, and writes the result
 * as PNG. A missing argument or any I/O or font error is printed and nothing is written.
 */
package com.jf.serialscreen.rcp.build;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class SplashGenerator {
    private static final float FONT_SIZE = 12f;
    private static final int PADDING_BOTTOM = 22;
    public static void main(String[] args) {
        try {
            File interFile = new File(args[0]);
            File baseFile = new File(args[1]);
            File outFile = new File(args[2]);
            String version = args[3];
            String versionFormat = args[4];
            // An empty or null version or format ends the run silently without creating the output
            // file.
            if(versionFormat == null || versionFormat.isEmpty() || version == null || version.isEmpty()){
                return;
            }
            // The format must contain a placeholder for the version, e.g. format "v%s" with
            // version "1.2.0" gives "v1.2.0".
            version = String.format(versionFormat,version);
            if (!baseFile.exists()) {
                return;
            }

            BufferedImage img = ImageIO.read(baseFile);
            Graphics2D g = img.createGraphics();

            // 抗锯齿与高质量渲染
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                    RenderingHints.VALUE_STROKE_NORMALIZE);

            // 加载字体并设置字距调节
            Font font = Font.createFont(Font.TRUETYPE_FONT, interFile)
                    .deriveFont(FONT_SIZE);
            Map<TextAttribute, Object> attributes = new HashMap<>();
            attributes.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
            font = font.deriveFont(attributes);
            g.setFont(font);
            g.setColor(new Color(220, 220, 220));


            FontMetrics metrics = g.getFontMetrics(font);
            Rectangle2D bounds = metrics.getStringBounds(version, g);
            double textWidth = bounds.getWidth();

            // 水平居中
            float x = (float)((img.getWidth() - textWidth) / 2);
            // y is the text baseline, so descenders fall below it; e.g. a 300-pixel-high image
            // puts the baseline at 278.
            float y = img.getHeight() - PADDING_BOTTOM;
            g.drawString(version, x, y);
            g.dispose();

            // Always encoded as PNG, whatever extension the output file has; the base file changes
            // only if it is the same path.
            ImageIO.write(img, "png", outFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
