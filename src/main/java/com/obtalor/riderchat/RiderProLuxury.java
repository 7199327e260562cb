/*
 * Draws jewelry-style vector art (rings, bordered frames, dark covers, plaques and QR borders)
 * onto a Canvas, chosen by a mode and styled by a variant, a pattern number and three colors.
 * draw() moves the canvas to the bounds origin and sends it to one of several layout routines.
 * These routines build their figures from shared gem, leaf and crown helpers. Every helper draws
 * with one shared Paint, so each drawing step first resets it through fill, stroke or gradient.
 */
package com.obtalor.riderchat;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;

/** Vector drawables for luxury rings, jewelry frames, covers, plaques and QR frames. */
final class RiderProLuxury extends Drawable {
    static final int RING = 0, FRAME = 1, COVER = 2, PLAQUE = 3, QR = 4;
    /**
     * c must hold at least three colors: index 0 is gold, 1 is dark and 2 is light. alpha is the
     * drawable-wide opacity that fill and gradient apply to each later shape.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); private final int mode,variant,pattern;private final int[] c;private int alpha=255;
    RiderProLuxury(int mode,int variant,int pattern,int[] colors){this.mode=mode;this.variant=variant;this.pattern=pattern;this.c=colors;}
    private int gold(){return c[0];} private int light(){return c[2];} private int dark(){return c[1];}
    /**
     * The color's own alpha is scaled by the drawable alpha. For example, a color alpha of 0x99
     * (153) at drawable alpha 128 gives round(76.8) = 77.
     */
    private void fill(int color){p.setShader(null);p.setStyle(Paint.Style.FILL);p.setColor(color);p.setAlpha(Math.round(Color.alpha(color)*alpha/255f));}
    private void stroke(int color,float w){fill(color);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(w);p.setStrokeJoin(Paint.Join.ROUND);p.setStrokeCap(Paint.Cap.ROUND);}
    /**
     * The colors are spaced evenly because positions is null. The style is left as FILL, so
     * callers that want a gradient outline must switch to STROKE afterwards.
     */
    private void gradient(float x1,float y1,float x2,float y2,int...colors){fill(Color.WHITE);p.setShader(new LinearGradient(x1,y1,x2,y2,colors,null,Shader.TileMode.CLAMP));p.setAlpha(alpha);}    
    /**
     * v is a flat list of x,y pairs, so its length must be even. The path is closed back to the
     * first point.
     */
    private Path poly(float...v){Path path=new Path();path.moveTo(v[0],v[1]);for(int i=2;i<v.length;i+=2)path.lineTo(v[i],v[i+1]);path.close();return path;}
    private void gem(Canvas canvas,float cx,float cy,float r,int shape){
        // A shape whose value mod 3 is 1 gives a hexagon. Any other value gives a four-point
        // diamond.
        Path stone=shape%3==1?poly(cx,cy-r,cx+r*.8f,cy-r*.4f,cx+r*.8f,cy+r*.4f,cx,cy+r,cx-r*.8f,cy+r*.4f,cx-r*.8f,cy-r*.4f):poly(cx,cy-r,cx+r*.78f,cy,cx,cy+r,cx-r*.78f,cy);
        gradient(cx-r,cy-r,cx+r,cy+r,c[2],c[0],c[1],c[0]);canvas.drawPath(stone,p);stroke(light(),Math.max(.7f,r*.13f));canvas.drawPath(stone,p);
        fill(c[2]);canvas.drawPath(poly(cx,cy-r*.77f,cx-r*.53f,cy,cx,cy-r*.13f),p);fill(c[1]);canvas.drawPath(poly(cx,cy+r*.78f,cx+r*.53f,cy,cx,cy-r*.13f),p);
        stroke(0x99ffffff,Math.max(.5f,r*.06f));canvas.drawLine(cx-r*.48f,cy,cx+r*.48f,cy,p);}    
    private void leaf(Canvas canvas,float cx,float cy,float size,float angle){
        // The leaf is built at the origin pointing toward negative y, with a length of 1.5 times
        // size. The canvas is rotated first, and restore undoes both the translate and the rotate.
        canvas.save();canvas.translate(cx,cy);canvas.rotate(angle);Path f=new Path();f.moveTo(0,0);f.cubicTo(-size*.7f,-size*.45f,-size*.55f,-size*1.15f,0,-size*1.5f);f.cubicTo(size*.55f,-size*1.1f,size*.65f,-size*.45f,0,0);f.close();
        gradient(-size/2,0,size/2,-size,dark(),gold(),light(),gold());canvas.drawPath(f,p);stroke(dark(),Math.max(.5f,size*.06f));canvas.drawPath(f,p);stroke(light(),Math.max(.5f,size*.05f));canvas.drawLine(0,0,0,-size*1.25f,p);canvas.restore();}
    private void crown(Canvas canvas,float cx,float cy,float s){
        canvas.save();canvas.translate(cx,cy);Path crown=poly(-s,-s*.15f,-s*.85f,-s*.85f,-s*.36f,-s*.48f,0,-s*1.16f,s*.36f,-s*.48f,s*.85f,-s*.85f,s,-s*.15f,s*.72f,s*.25f,-s*.72f,s*.25f);
        gradient(0,-s,0,s*.3f,light(),gold(),dark(),light());canvas.drawPath(crown,p);stroke(light(),s*.075f);canvas.drawPath(crown,p);gem(canvas,0,-s*.2f,s*.28f,0);canvas.restore();}
    private void ring(Canvas canvas,float w,float h){
        // The band thickness t is 0.1r for variant 12 and 0.2r otherwise. For a 200×200 area, r =
        // 94 and t = 18.8.
        float d=Math.min(w,h),r=d*.47f,t=r*(variant==12?.10f:.2f),cx=w/2,cy=h/2;
        // The paint is still in stroke mode from stroke(dark()), so the sweep gradient draws as a
        // narrower band (0.76t) on top of the dark base.
        stroke(dark(),t);canvas.drawCircle(cx,cy,r-t*.48f,p);p.setShader(new SweepGradient(cx,cy,new int[]{light(),gold(),dark(),light(),gold(),dark(),light()},null));p.setStrokeWidth(t*.76f);canvas.drawCircle(cx,cy,r-t*.48f,p);
        stroke(light(),Math.max(.7f,t*.1f));canvas.drawCircle(cx,cy,r-t*.1f,p);stroke(gold(),t*.09f);canvas.drawCircle(cx,cy,r-t*.86f,p);
        // There are 8 ornaments for variant 12, otherwise 16, 18 or 20 depending on pattern%3.
        // Each one is drawn at the top of the band, y = -r + 0.48t, after the canvas is rotated
        // around the center.
        int count=variant==12?8:16+(pattern%3)*2;for(int a=0;a<count;a++){float ang=360f*a/count;canvas.save();canvas.translate(cx,cy);canvas.rotate(ang);float y=-r+t*.48f;switch(variant%6){
            case 0:case 2:leaf(canvas,-t*.12f,y+t*.3f,t*.43f,35);leaf(canvas,t*.12f,y+t*.3f,t*.43f,-35);break;
            case 1:case 3:gem(canvas,0,y,t*.4f,variant);break;case 4:stroke(c[2],t*.1f);canvas.drawLine(-t*.35f,y,t*.35f,y,p);gem(canvas,0,y,t*.29f,0);break;
            default:stroke(light(),t*.12f);canvas.drawLine(-t*.4f,y-t*.25f,t*.4f,y+t*.25f,p);}canvas.restore();}
        // Variant 12 stops here, so it gets no top or bottom accent. Variant 12 also gives 12%6 ==
        // 0, so its ornaments are leaf pairs.
        if(variant==12)return;if(variant%6==0)crown(canvas,cx,cy-r+t*.7f,t*.68f);else gem(canvas,cx,cy-r+t*.55f,t*.62f,variant);gem(canvas,cx,cy+r-t*.55f,t*.58f,variant);} 
    private void frame(Canvas canvas,float w,float h,float side){
        // Insetting the rect by 0.48t keeps most of the t-wide stroke inside the bounds.
        float t=side*(variant==12?.042f:.075f);RectF outer=new RectF(t*.48f,t*.48f,w-t*.48f,h-t*.48f);float radius=t*.8f;
        // gradient() leaves the paint in FILL mode, so the style and width are set again here for
        // the gradient outline.
        stroke(dark(),t);canvas.drawRoundRect(outer,radius,radius,p);gradient(0,0,w,h,light(),gold(),dark(),light(),gold(),light());p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(t*.75f);canvas.drawRoundRect(outer,radius,radius,p);
        stroke(light(),Math.max(.7f,t*.1f));canvas.drawRoundRect(new RectF(t*.13f,t*.13f,w-t*.13f,h-t*.13f),radius,radius,p);stroke(gold(),t*.12f);canvas.drawRoundRect(new RectF(t*.87f,t*.87f,w-t*.87f,h-t*.87f),radius,radius,p);
        // Each corner is drawn in a mirrored coordinate system so one ornament serves all four.
        for(int i=0;i<4;i++){canvas.save();canvas.translate(i%2==0?0:w,i>=2?h:0);canvas.scale(i%2==0?1:-1,i>=2?-1:1);gem(canvas,t*1.05f,t*1.05f,t*.7f,variant);for(int j=0;j<3;j++){float o=t*(2f+j*.86f);if(variant%6==0||variant%6==2){leaf(canvas,o,t*.56f,t*.55f,65);leaf(canvas,t*.56f,o,t*.55f,-15);}else{gem(canvas,o,t*.51f,t*.32f,variant);gem(canvas,t*.51f,o,t*.32f,variant);}}
            stroke(light(),t*.11f);Path ornate=new Path();ornate.moveTo(t*.7f,t*4.3f);ornate.cubicTo(t*.7f,t*2.2f,t*2.2f,t*.7f,t*4.3f,t*.7f);canvas.drawPath(ornate,p);canvas.restore();}
        if(variant!=12){gem(canvas,w/2,t*.65f,t*.58f,variant);gem(canvas,w/2,h-t*.65f,t*.58f,variant);}}
    private void cover(Canvas canvas,float w,float h){
        gradient(0,0,w,h,0xff08090c,c[1],0xff101217,c[1],0xff08090c);canvas.drawRect(0,0,w,h,p);float s=Math.min(w,h);
        // The seven slanted bands start at x = -2w/5 and step by w/5. Because they lean right
        // toward the bottom, they cover the full width. Their alpha alternates with (i+pattern)%2.
        for(int i=0;i<7;i++){float x=(i-2)*w/5;Path sail=poly(x,0,x+s*.6f,0,x+s*1.6f,h,x+s*.98f,h);fill((i+pattern)%2==0?0x13ffffff:0x16ffffff);canvas.drawPath(sail,p);stroke(0x24ffffff,Math.max(.6f,s*.003f));canvas.drawPath(sail,p);}
        // The light color keeps its RGB, but its alpha is forced to 0x99. Both sides are drawn in
        // one pass by mirroring x for side 1.
        for(int side=0;side<2;side++){canvas.save();canvas.translate(side==0?0:w,0);canvas.scale(side==0?1:-1,1);for(int i=0;i<5;i++){float y=h*.9f-i*s*.09f;Path wave=new Path();wave.moveTo(0,y);wave.cubicTo(s*.5f,y-h*.10f,s*.43f,h*.08f,s*1.1f,0);stroke(i%2==0?light()&0x00ffffff|0x99000000:gold(),Math.max(.8f,s*.007f));canvas.drawPath(wave,p);}canvas.restore();}
        // Motifs sit at x = 0.1w to 0.9w. Because 7 and 9 share no factor, (i*7+pattern)%9 gives
        // each of the nine motifs a different height step between 0.22h and 0.748h.
        for(int i=0;i<9;i++){float cx=w*(i+1)/10,cy=h*(.22f+(((i*7+pattern)%9)*.066f)),r=s*.035f;switch(variant%6){
            case 0:if(i==4)crown(canvas,cx,cy,s*.15f);else{leaf(canvas,cx,cy,r,45);leaf(canvas,cx,cy,r,-45);}break;
            case 1:gem(canvas,cx,cy,r*(i%2==0?1.5f:1),1);break;case 2:leaf(canvas,cx,cy,r*1.5f,i%2==0?45:-45);gem(canvas,cx,cy,r*.4f,1);break;case 3:gem(canvas,cx,cy,r*(i%3==0?1.6f:1),0);stroke(c[2],s*.004f);canvas.drawLine(cx-r*1.7f,cy,cx+r*1.7f,cy,p);break;case 4:gem(canvas,cx,cy,r,0);stroke(c[2],s*.004f);canvas.drawLine(cx,cy-r*1.5f,cx,cy+r*1.5f,p);canvas.drawLine(cx-r*1.5f,cy,cx+r*1.5f,cy,p);break;
            default:stroke(c[0],s*.006f);canvas.drawPath(poly(cx-r,cy-r,cx+r,cy-r,cx+r*1.4f,cy,cx+r,cy+r,cx-r,cy+r,cx-r*1.4f,cy),p);}}}
    /**
     * Bounds under 2 px skip drawing. The translate lets every helper work in 0..w by 0..h
     * coordinates.
     */
    @Override public void draw(Canvas canvas){Rect b=getBounds();if(b.width()<2||b.height()<2)return;canvas.save();canvas.translate(b.left,b.top);float w=b.width(),h=b.height(),s=Math.min(w,h);
        // QR uses a frame sized from 0.75 of the short side, so its border is thinner than FILL's.
        // Any mode not named here falls into the plaque branch below.
        if(mode==RING)ring(canvas,w,h);else if(mode==FRAME)frame(canvas,w,h,s);else if(mode==COVER)cover(canvas,w,h);else if(mode==QR)frame(canvas,w,h,s*.75f);
        else{gradient(0,0,w,h,0xff0a0b0e,c[1],0xff111217,c[1],0xff0a0b0e);canvas.drawRoundRect(new RectF(1,1,w-1,h-1),h*.22f,h*.22f,p);frame(canvas,w,h,h*.85f);crown(canvas,h*.5f,h*.56f,h*.25f);gem(canvas,w-h*.43f,h*.5f,h*.16f,0);}
        canvas.restore();}
    /**
     * The value is only stored here. It takes effect when fill or gradient next runs during draw.
     */
    @Override public void setAlpha(int value){alpha=value;invalidateSelf();}
    @Override public void setColorFilter(ColorFilter filter){p.setColorFilter(filter);invalidateSelf();}
    @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
