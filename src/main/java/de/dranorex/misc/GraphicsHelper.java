/*
 * Draws gradient fills, glows and soft ring shadows on a MIDP Graphics, and classifies colors as
 * dark or light. The three public drawing methods share one blending rule: the start and end
 * colors are split into red, green and blue by setting them on the Graphics and reading them back,
 * then each step mixes them by a percentage that falls from the start color toward the end color.
 * drawGradientShadow and drawGlow add rounded outlines through the two private helpers.
 * isDarkColor reads channels from the hex string built by splitColorComponents. Each drawing call
 * changes the Graphics color and stroke style and does not restore them.
 */
package de.dranorex.misc;

import javax.microedition.lcdui.Graphics;

/**
 * Various methods to support 3D looking and gradiated gui-elements
 */
public final class GraphicsHelper {

    // rounded outline whose lower part is filled white
    private static void drawBevelledRect(Graphics g, int x, int y, int width, int height,
                                         int arcWidth, int arcHeight, int lineColor) {
        // The bottom band is arcWidth pixels tall for both the rectangle and the white fill, so
        // arcHeight only shapes the rounded outline; the method ends with the color set to white,
        // so a caller that needs the line color again must keep it itself.
        g.setColor(lineColor);

        g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);

        // draw bottom bright lines...
        g.drawRect(x, y + (height - arcWidth), width, arcWidth);

        g.setColor(0xFFFFFFFF); // white
        g.fillRect(x + 1, y + (height - arcWidth), width - 1, arcWidth);
    }


    private static void drawRoundRectOutline(Graphics g, int x, int y, int width, int height,
                                             int arcWidth, int arcHeight, int outlineColor) {
        g.setColor(outlineColor);
        g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }


    /**
     * A color counts as dark when red plus green plus blue is below 382, about half of the 765
     * maximum, and alpha plays no part: 0x7F7F7F sums to 381 and is dark, while 0x808080 sums to
     * 384 and is not.
     */
    public static boolean isDarkColor(int color) {

        int components[] = splitColorComponents(color);

        if (components.length != 4)
            return true;

        // -1 in any channel is the marker splitColorComponents sets for an unknown format, which
        // is treated as dark.
        if (components[1] == -1 || components[2] == -1 || components[3] == -1)
            return true;

        int sum = components[1] + components[2] + components[3];

        return sum < 382;
    }


    /**
     * Splitting goes through the hex string, written with all 8 digits, so 0x00FF00 gives alpha 0,
     * red 0, green 255, blue 0. Index 0 is alpha, then red, green, blue.
     */
    private static int[] splitColorComponents(int color) {
        //ARGB
        int components[] = new int[4];

        // Masking to an unsigned long and OR-ing in bit 32 forces a leading 1, so substring(1)
        // keeps the zero-padded eight hex digits: 0x00FF00 becomes 0x1000FF00, then "10000ff00",
        // then "0000ff00".
        String s = Long.toString((color & 0xFFFFFFFFL) | 0x100000000L, 16).substring(1);

        if (s.length() == 8) { // with alpha
            components[0] = Integer.parseInt(s.substring(0, 2), 16);
            components[1] = Integer.parseInt(s.substring(2, 4), 16);
            components[2] = Integer.parseInt(s.substring(4, 6), 16);
            components[3] = Integer.parseInt(s.substring(6, 8), 16);
        } else if (s.length() == 6) { // no alpha - set 0 as default
            components[0] = 0; //alpha
            components[1] = Integer.parseInt(s.substring(0, 2), 16);
            components[2] = Integer.parseInt(s.substring(2, 4), 16);
            components[3] = Integer.parseInt(s.substring(4, 6), 16);
        } else { // unknown format
            components[0] = -1; //alpha
            components[1] = -1;
            components[2] = -1;
            components[3] = -1;
        }
        return components;
    }


    /**
     * Draws one-pixel lines blending from startColor to endColor, inset one pixel at each side,
     * then rings in ringColor around the rectangle. Direction codes 100 and 200 take their line
     * count from h. The Graphics is left with the last color set.
     */
    public static void drawGradientShadow(Graphics g, int x, int y, int w, int h, int radius, int startColor, int endColor, int ringColor, int drawDirection) {
        // Codes 100 and 200 blend across the height and 300 and 400 across the width; any other
        // code gives size 0, so the loop does not run. Only 100 and 200 have a case in the switch
        // below.
        int size = drawDirection == 100 || drawDirection == 200 ? h : 0;
        size = drawDirection == 300 || drawDirection == 400 ? w : size;
        final int stroke = 1;
        g.setStrokeStyle(Graphics.SOLID);
        int curR, curG, curB, endR, endG, endB;
        int halfRadius = radius / 2;
        // setColor(int) ignores the high byte, so reading the components back yields plain 0 to
        // 255 channels with alpha dropped.
        g.setColor(startColor);
        curR = g.getRedComponent();
        curG = g.getGreenComponent();
        curB = g.getBlueComponent();
        g.setColor(endColor);
        endR = g.getRedComponent();
        endG = g.getGreenComponent();
        endB = g.getBlueComponent();
        int ratio = 0;
        for (int i = stroke; i < size; i++) {
            // Because i stays below size, i*100/size is at most 99 and ratio stays between 1 and
            // 100; with size 4 the steps give 75, 50 and 25, so a start red of 200 and an end red
            // of 0 yield 150, 100 and 50.
            ratio = 100 - (i * 100) / size;
            if (ratio <= 0)
                ratio = 1;
            if (ratio > 100)
                ratio = 100;
            int red = curR * ratio / 100 + endR * (100 - ratio) / 100;
            int green = curG * ratio / 100 + endG * (100 - ratio) / 100;
            int blue = curB * ratio / 100 + endB * (100 - ratio) / 100;
            if (red > 255)
                red = 255;
            if (red < 0)
                red = 0;
            if (green > 255)
                green = 255;
            if (green < 0)
                green = 0;
            if (blue > 255)
                blue = 255;
            if (blue < 0)
                blue = 0;
            g.setColor(red, green, blue);
            switch (drawDirection) {
                case 100:
                    // Direction 100 starts one row above the bottom edge and climbs, so the start
                    // color sits at the bottom; each line spans x+1 to x+w-1.
                    g.drawLine(x + stroke, y + h - i, x + w - stroke, y + h - i);
                    break;
                case 200:
                    // Direction 200 starts one row below y and moves down, putting the start color
                    // at the top.
                    g.drawLine(x + stroke, y + i, x + w - stroke, y + i);
                    break;
                default:
                    break;
            }
        }

        // some outer frame shadow
        for (int i = 1; i < halfRadius / 3; i++) {
            // The ring loop runs halfRadius/3 - 1 times, so a radius of 24 gives passes for i 1, 2
            // and 3 and a radius below 12 gives none; this first outline grows the rectangle by i
            // on every side.
            drawRoundRectOutline(g,
                    x - i,
                    y - i,
                    w + (2 * i), h + 2
                            * i, radius, radius,
                    ringColor);
            // The next four outlines keep the same grown size but start from shifted origins,
            // widening each ring so it reads as a soft band rather than a single line.
            drawRoundRectOutline(g, x - i
                    + 1, y,
                    w + 2
                            * i, h + 2
                            * i, radius,
                    radius, ringColor);
            drawRoundRectOutline(g, x, y - i
                    + 1,
                    w + 2 * i, h + 2
                            * i, radius, radius,
                    ringColor);

            drawRoundRectOutline(g,
                    x - i - 1,
                    y,
                    w + (2 * i), h + 2
                            * i, radius, radius,
                    ringColor);

            drawRoundRectOutline(g, x, y - i - 1,
                    w + 2 * i,
                    h + 2 * i, radius,
                    radius, ringColor);

        }
    }


    /**
     * Draws size nested bevelled rectangles, each inset i pixels on every side and colored by the
     * same blend as the gradients; with size 0 nothing is drawn and no division happens.
     */
    public static void drawGlow(Graphics g, int x, int y, int w, int h, int radius, int startColor, int endColor, int size) {
        int curR, curG, curB, endR, endG, endB;
        g.setStrokeStyle(Graphics.SOLID);

        g.setColor(startColor);
        curR = g.getRedComponent();
        curG = g.getGreenComponent();
        curB = g.getBlueComponent();

        g.setColor(endColor);
        endR = g.getRedComponent();
        endG = g.getGreenComponent();
        endB = g.getBlueComponent();

        for (int i = 0; i < size; i++) {
            // The first step, i 0, gives ratio 100 and so exactly startColor; with size 5 the
            // steps are 100, 80, 60, 40 and 20.
            int ratio = 100 - (i * 100) / size;
            if (ratio <= 0)
                ratio = 1;

            if (ratio > 100)
                ratio = 100;

            int red = curR * ratio / 100 + endR * (100 - ratio) / 100;
            int green = curG * ratio / 100 + endG * (100 - ratio) / 100;
            int blue = curB * ratio / 100 + endB * (100 - ratio) / 100;
            if (red > 255)
                red = 255;
            if (red < 0)
                red = 0;
            if (green > 255)
                green = 255;
            if (green < 0)
                green = 0;
            if (blue > 255)
                blue = 255;
            if (blue < 0)
                blue = 0;
            g.setColor(red, green, blue);

            // Read before drawBevelledRect, because that helper leaves the Graphics set to white
            // and the extra outlines below need the blended color.
            int ringColor = g.getColor();
            drawBevelledRect(g, x + i, y + i, w - 2 * i, h - 2 * i, radius, radius, ringColor);

            // The outermost ring, i 0, stays one pixel thick; inner rings get four shifted copies.
            if (i > 0) {
                // thicken the outline by one pixel in each direction
                drawRoundRectOutline(g, x + i + 1, y + i, w - 2 * i, h - 2 * i, radius, radius, ringColor);
                drawRoundRectOutline(g, x + i - 1, y + i, w - 2 * i, h - 2 * i, radius, radius, ringColor);

                drawRoundRectOutline(g, x + i, y + i + 1, w - 2 * i, h - 2 * i, radius, radius, ringColor);
                drawRoundRectOutline(g, x + i, y + i - 1, w - 2 * i, h - 2 * i, radius, radius, ringColor);


            }

        }

    }


    /**
     * Blends the box one line at a time like drawGradientShadow, but each line runs the full width
     * from x to x+w, there are no rings, and rows y and y+h are never drawn because i runs from 1
     * to size-1.
     */
    public static void drawGradientFrame(Graphics g, int x, int y, int w, int h, int startColor, int endColor, int drawDirection) {
        int size = drawDirection == 100 || drawDirection == 200 ? h : 0;
        size = drawDirection == 300 || drawDirection == 400 ? w : size;
        final int stroke = 1;
        g.setStrokeStyle(Graphics.SOLID);
        int curR, curG, curB, endR, endG, endB;
        g.setColor(startColor);
        curR = g.getRedComponent();
        curG = g.getGreenComponent();
        curB = g.getBlueComponent();
        g.setColor(endColor);
        endR = g.getRedComponent();
        endG = g.getGreenComponent();
        endB = g.getBlueComponent();
        int ratio = 0;
        for (int i = stroke; i < size; i++) {
            ratio = 100 - (i * 100) / size;
            if (ratio <= 0)
                ratio = 1;
            if (ratio > 100)
                ratio = 100;
            int red = curR * ratio / 100 + endR * (100 - ratio) / 100;
            int green = curG * ratio / 100 + endG * (100 - ratio) / 100;
            int blue = curB * ratio / 100 + endB * (100 - ratio) / 100;
            if (red > 255)
                red = 255;
            if (red < 0)
                red = 0;
            if (green > 255)
                green = 255;
            if (green < 0)
                green = 0;
            if (blue > 255)
                blue = 255;
            if (blue < 0)
                blue = 0;
            g.setColor(red, green, blue);
            switch (drawDirection) {
                case 100:
                    g.drawLine(x, y + h - i, x + w, y + h - i);
                    break;
                case 200:
                    g.drawLine(x, y + i, x + w, y + i);
                    break;
                default:
                    break;
            }
        }
    }
}
