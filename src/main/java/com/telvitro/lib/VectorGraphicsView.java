/*
 * Draws a picture described by a flat float array of opcodes and operands, supplied through
 * setCommands. onDraw shifts the canvas by the offsets and hands over to drawCommands, which walks
 * the array while holding a current fill paint and a current stroke paint. Style opcodes (solid
 * fill, gradient fill, stroke, clear fill) replace that state, and each shape opcode draws with
 * whichever paints are set, fill first and stroke second. Every coordinate, width and radius is
 * multiplied by the shared display density, and an optional eight-entry colorMatrix remaps colors
 * and alphas as they are read.
 */
package com.telvitro.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class VectorGraphicsView extends View {

    /**
     * The drawing program, where null draws nothing. The view keeps the array itself, so edits
     * made to it in place show only after the next invalidate.
     */
    private float[] commands = null;
    
    private float offsetX = 0;
    private float offsetY = 0;
    
    /**
     * Used only with exactly eight entries: scale and offset pairs for red, green, blue and alpha.
     * Any other length leaves colors and alphas untouched.
     */
    private float[] colorMatrix = null;
    
    /**
     * Display density shared by all instances; at density 2, a command value of 10 becomes 20
     * pixels.
     */
    static float scale;
    
    public VectorGraphicsView(Context context) {
      super(context);
      
      // Read only by the first constructor that finds it still 0, then kept for every later view.
      if (VectorGraphicsView.scale == 0)
        VectorGraphicsView.scale = this.getResources().getDisplayMetrics().density;
    }
    
    public float[] getCommands() {
      return commands;
    }

    public void setCommands(float[] commands) {
      this.commands = commands;
      this.invalidate();
    }

    public float getOffsetX() {
      return offsetX;
    }

    public void setOffsetX(float offsetX) {
      // Redraws only when the value actually changes, while setCommands and setColorMatrix always
      // invalidate.
      if (offsetX != this.offsetX) {
        this.offsetX = offsetX;
        this.invalidate();
      }
    }

    public float getOffsetY() {
      return offsetY;
    }

    public void setOffsetY(float offsetY) {
      if (offsetY != this.offsetY) {
        this.offsetY = offsetY;
        this.invalidate();
      }
    }

    public float[] getColorMatrix() {
      return colorMatrix;
    }

    public void setColorMatrix(float[] colorMatrix) {
      this.colorMatrix = colorMatrix;
      this.invalidate();
    }
    
    /**
     * Works on the low 24 bits only, and the mapped result has a zero alpha byte, so callers apply
     * alpha afterwards. Each channel is scaled, offset and then wrapped with & 0xFF rather than
     * clamped: red 200 with scale 1.5 and offset 0 gives 300, which becomes 44.
     */
    private int mapColor(int color) {
      if (colorMatrix != null && colorMatrix.length == 8) {
        int r, g, b;
        r = ((color >> 16) & 0xFF);
        g = ((color >> 8) & 0xFF);
        b = (color & 0xFF);
        
        r = (int)(r * colorMatrix[0] + colorMatrix[1]);
        g = (int)(g * colorMatrix[2] + colorMatrix[3]);
        b = (int)(b * colorMatrix[4] + colorMatrix[5]);
        
        r &= 0xFF;
        g &= 0xFF;
        b &= 0xFF;
        
        color = (r << 16) | (g << 8) | b;
      }
      
      return color;
    }
    
    /**
     * Callers multiply the result by 255, so 1 means opaque: 0.4 with scale 0.5 and offset 0.1
     * becomes 0.3, which gives an alpha of 76.
     */
    private float mapAlpha(float alpha) {
      if (colorMatrix != null && colorMatrix.length == 8) {
        alpha = alpha * colorMatrix[6] + colorMatrix[7];
      }
      
      return alpha;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (commands == null)
          return;
        
        // Offsets use the same units as the commands, so they are scaled by density too.
        canvas.translate(offsetX*VectorGraphicsView.scale, offsetY*VectorGraphicsView.scale);
        
        try {
          drawCommands(canvas);
        } catch (ArrayIndexOutOfBoundsException e) {
          Log.w("TelviTro", "Read too much data from commands with length: "+commands.length);
        }
    }
    
    /**
     * Each pass reads one opcode and lets a helper read the operands from i, then advances i past
     * them here; the helpers never move i. Both paints start null, so any shape that comes before
     * a style opcode draws nothing.
     */
    protected void drawCommands(Canvas canvas) {
        int i = 0;
        int currentCommand = 0;
        
        Paint fillPaint = null;
        Paint strokePaint = null;
        
        while (i < commands.length) {
          currentCommand = (int)commands[i];
          ++i;
          
          switch (currentCommand) {
          case 0:
            // Operands: color, alpha.
            fillPaint = setSolidFill(fillPaint, i);
            i += 2;
            break;
            
          case 1:
            int type = (int)commands[i++];
            int stops = (int)commands[i++];
            
            fillPaint = setGradientFill(fillPaint, type, stops, i);
            
            // Skips the colors, alphas and positions (three floats per stop) and the four gradient
            // coordinates; with two stops the whole block is 1 + 2 + 6 + 4 = 13 floats.
            i += (2 + 2 + (2 * stops) + stops);
            break;
            
          case 2:
            // Operands: width, color, alpha, cap, join, miter. All six are skipped even when the
            // stroke turns out disabled.
            strokePaint = setStroke(strokePaint, i);
            i += 6;
            break;
            
          case 3:
            // Operands: center x, center y, radius.
            drawCircle(canvas, fillPaint, strokePaint, i);
            i += 3;
            break;
            
          case 4:
            drawEllipse(canvas, fillPaint, strokePaint, i);
            i += 4;
            break;
            
          case 5:
            // Operands: x, y, width, height; the round rectangle below adds two corner radii.
            drawRect(canvas, fillPaint, strokePaint, i);
            i += 4;
            break;
            
          case 6:
            drawRoundRect(canvas, fillPaint, strokePaint, i);
            i += 6;
            break;
            
          case 7:
            int cmdsSize = (int)commands[i++];
            
            drawPath(canvas, fillPaint, strokePaint, cmdsSize, i);
            
            // Skips the cmdsSize path floats plus one more float after them. A moveTo then lineTo
            // is 1,x,y,2,x,y, so cmdsSize is 6 and the block is opcode 7, the count, six path
            // floats and one extra: nine in all.
            i += cmdsSize + 1;
            break;
            
          case 8:
            // Clears only the fill; the stroke stays until a stroke opcode with zero width or zero
            // alpha.
            fillPaint = null;
            break;
            
          // An unknown opcode consumes only itself, so the next float is read as the next opcode.
          default:
            break;
          }
        }
        
        return;
    }
    
    protected Paint setSolidFill(Paint incomingFillPaint, int commandIndex) {
      Paint fillPaint = incomingFillPaint;
      
      // Colors travel as floats cast to int. Floats hold integers exactly up to 16777216, which
      // covers every 24-bit RGB value.
      int color = (int)commands[commandIndex];
      ++commandIndex;
      float alpha = commands[commandIndex];
      ++commandIndex;
      
      // Zero or negative alpha turns the fill off by returning null, so later shapes get a stroke
      // only.
      if (alpha > 0) {
        if (fillPaint == null) {
          fillPaint = new Paint();
          fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
          fillPaint.setStyle(Paint.Style.FILL);
        }
        
        fillPaint.setColor(mapColor(color));
        // setAlpha must come after setColor, because setColor replaces the alpha with the color's
        // top byte.
        fillPaint.setAlpha((int)(mapAlpha(alpha)*255));
        // Drops any shader that an earlier gradient left on the reused paint.
        fillPaint.setShader(null);
      } else {
        fillPaint = null;
      }
      
      return fillPaint;
    }
    
    protected Paint setGradientFill(Paint incomingFillPaint, int type, int stops, int commandIndex) {
      Paint fillPaint = incomingFillPaint;
      
      // Unlike a solid fill, a gradient always yields a paint, whatever its alphas are.
      if (fillPaint == null) {
        fillPaint = new Paint();
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
      }
      
      float[] positions = new float[stops];
      int[] colors = new int[stops];

      int k;
      for (k = 0; k < stops; ++k) {
        colors[k] = mapColor((int)commands[commandIndex]);
        ++commandIndex;
      }
      
      int alpha = 0;
      for (k = 0; k < stops; ++k) {
        // Builds the alpha byte: 0.5 gives (int)127.5 = 127, which is shifted to 0x7F000000 and
        // ORed onto the mapped color.
        alpha = (int)(mapAlpha(commands[commandIndex])*255) << 24;
        colors[k] = colors[k] | alpha;
        ++commandIndex;
      }
      
      for (k = 0; k < stops; ++k) {
        positions[k] = commands[commandIndex];
        ++commandIndex;
      }
      
      // Type 1 is radial; any other value gives a linear gradient between the two points.
      if (type == 1) {
        double centerX = commands[commandIndex++]*VectorGraphicsView.scale;
        double centerY = commands[commandIndex++]*VectorGraphicsView.scale;
        
        double edgeX = commands[commandIndex++]*VectorGraphicsView.scale;
        double edgeY = commands[commandIndex++]*VectorGraphicsView.scale;
        
        // The radius is the distance from the center to the edge point: at density 1, a center at
        // (0,0) and an edge at (3,4) give 5.
        double radius = Math.sqrt((edgeX - centerX)*(edgeX - centerX) + (edgeY - centerY)*(edgeY - centerY));
        
        fillPaint.setShader(new RadialGradient((float)centerX, (float)centerY, (float)radius, colors, positions, Shader.TileMode.CLAMP));
      } else {
        float x1 = commands[commandIndex++]*VectorGraphicsView.scale;
        float y1 = commands[commandIndex++]*VectorGraphicsView.scale;
        
        float x2 = commands[commandIndex++]*VectorGraphicsView.scale;
        float y2 = commands[commandIndex++]*VectorGraphicsView.scale;
        
        fillPaint.setShader(new LinearGradient(x1, y1, x2, y2, colors, positions, Shader.TileMode.CLAMP));
      }
      
      return fillPaint;
    }
    
    protected Paint setStroke(Paint incomingStrokePaint, int commandIndex) {
      Paint strokePaint = incomingStrokePaint;
      
      float w = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      int color = (int)commands[commandIndex];
      ++commandIndex;
      float alpha = commands[commandIndex];
      ++commandIndex;
      
      // A stroke needs both a positive alpha and a positive width; otherwise null turns stroking
      // off.
      if (alpha > 0 && w > 0) {
        if (strokePaint == null) {
          strokePaint = new Paint();
          strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
          strokePaint.setStyle(Paint.Style.STROKE);
        }
        
        strokePaint.setStrokeWidth(w);
        strokePaint.setColor(mapColor(color));
        strokePaint.setAlpha((int)(mapAlpha(alpha)*255));
        
        // Cap and join codes 0 to 2 pick a style; any other code keeps the paint's current
        // setting, which is the Paint default on a new paint.
        switch ((int)commands[commandIndex]) {
        case 0:
          strokePaint.setStrokeCap(Paint.Cap.BUTT);
          break;
          
        case 1:
          strokePaint.setStrokeCap(Paint.Cap.ROUND);
          break;
          
        case 2:
          strokePaint.setStrokeCap(Paint.Cap.SQUARE);
          break;
          
        default:
          break;
        }
        
        ++commandIndex;
        
        switch ((int)commands[commandIndex]) {
        case 0:
          strokePaint.setStrokeJoin(Paint.Join.MITER);
          break;
          
        case 1:
          strokePaint.setStrokeJoin(Paint.Join.ROUND);
          break;
          
        case 2:
          strokePaint.setStrokeJoin(Paint.Join.BEVEL);
          break;
          
        default:
          break;
        }
        
        ++commandIndex;
        
        strokePaint.setStrokeMiter(commands[commandIndex]*VectorGraphicsView.scale);
        ++commandIndex;
        
      } else {
        strokePaint = null;
      }
      
      return strokePaint;
    }
    
    protected void drawRect(Canvas canvas, Paint fillPaint, Paint strokePaint, int commandIndex) {
      float x = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      float y = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      float w = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      float h = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      
      // Fill is drawn before stroke so the outline sits on top. Width and height are added to x
      // and y to get the right and bottom edges.
      if (fillPaint != null)
        canvas.drawRect(x, y, x+w, y+h, fillPaint);
      
      if (strokePaint != null)
        canvas.drawRect(x, y, x+w, y+h, strokePaint);
      
      return;
    }
    
    protected void drawRoundRect(Canvas canvas, Paint fillPaint, Paint strokePaint, int commandIndex) {
      float x = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      float y = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      float w = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      float h = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      float radx = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      float rady = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      
      if (fillPaint != null)
        canvas.drawRoundRect(new RectF(x, y, x+w, y+h), radx, rady, fillPaint);
      
      if (strokePaint != null)
        canvas.drawRoundRect(new RectF(x, y, x+w, y+h), radx, rady, strokePaint);
      
      return;
    }

    protected void drawCircle(Canvas canvas, Paint fillPaint, Paint strokePaint, int commandIndex) {
      float x = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      float y = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      float r = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      
      if (fillPaint != null)
        canvas.drawCircle(x, y, r, fillPaint);
      
      if (strokePaint != null)
        canvas.drawCircle(x, y, r, strokePaint);
      
      return;
    }
    
    protected void drawEllipse(Canvas canvas, Paint fillPaint, Paint strokePaint, int commandIndex) {
      float x = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      float y = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      float w = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      float h = commands[commandIndex]*VectorGraphicsView.scale;
      ++commandIndex;
      
      // (x,y) is the top-left corner and w, h are the width and height of the bounding box, not
      // radii around a center.
      if (fillPaint != null)
        canvas.drawOval(new RectF(x, y, x+w, y+h), fillPaint);
      
      if (strokePaint != null)
        canvas.drawOval(new RectF(x, y, x+w, y+h), strokePaint);
      
      return;
    }
    
    /**
     * Reads subcommands from commandIndex up to commandIndex + cmdsSize. moveTo (1) and lineTo (2)
     * take two floats, quadTo (3) takes four (control point, then end point), cubicTo (4) takes
     * six, and 0 or an unknown code takes none. The bound is checked only between subcommands.
     */
    protected void drawPath(Canvas canvas, Paint fillPaint, Paint strokePaint, int cmdsSize, int commandIndex) {
      Path path = new Path();
      
      int i = commandIndex;
      int currentCommand;
      int endIndex = commandIndex + cmdsSize;
      
      while (i < endIndex) {
        currentCommand = (int)commands[i];
        ++i;
        
        switch (currentCommand) {
        case 0:
          break;

        case 1:
          float x = commands[i++]*VectorGraphicsView.scale;
          float y = commands[i++]*VectorGraphicsView.scale;
          
          path.moveTo(x, y);
          break;
          
        case 2:
          x = commands[i++]*VectorGraphicsView.scale;
          y = commands[i++]*VectorGraphicsView.scale;
          
          path.lineTo(x, y);
          break;
          
        case 3:
          float controlX = commands[i++]*VectorGraphicsView.scale;
          float controlY = commands[i++]*VectorGraphicsView.scale;
          x = commands[i++]*VectorGraphicsView.scale;
          y = commands[i++]*VectorGraphicsView.scale;
          
          path.quadTo(controlX, controlY, x, y);
          break;
          
        case 4:
          float control1X = commands[i++]*VectorGraphicsView.scale;
          float control1Y = commands[i++]*VectorGraphicsView.scale;
          float control2X = commands[i++]*VectorGraphicsView.scale;
          float control2Y = commands[i++]*VectorGraphicsView.scale;
          x = commands[i++]*VectorGraphicsView.scale;
          y = commands[i++]*VectorGraphicsView.scale;
          
          path.cubicTo(control1X, control1Y, control2X, control2Y, x, y);
          break;
          
        default:
          break;
        }
      }

      if (fillPaint != null)
        canvas.drawPath(path, fillPaint);
      
      if (strokePaint != null)
        canvas.drawPath(path, strokePaint);
      
      return;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Layout params must be set before measuring. Their width and height are taken as the
      // requested size in pixels; match-parent and wrap-content take the room the parent offers.
      ViewGroup.LayoutParams lp = this.getLayoutParams();
      
      // For example, a fixed 100 px under an AT_MOST spec of 80 resolves to 80 with the too-small
      // state flag set.
      int width = lp.width < 0 ? getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec) : resolveSizeAndState(lp.width, widthMeasureSpec, 0);
      int height = lp.height < 0 ? getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec) : resolveSizeAndState(lp.height, heightMeasureSpec, 0);
      
      setMeasuredDimension(width, height);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
      // Returning false without calling super means neither onTouchEvent nor any touch listener
      // runs, so touches pass to the views behind this one.
      return false;
    }
}
