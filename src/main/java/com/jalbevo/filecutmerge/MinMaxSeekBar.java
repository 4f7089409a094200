/*
 * A SeekBar that runs from a chosen minimum instead of zero by keeping value minus minimum as the
 * base progress. setRange sizes the base bar to max minus min and places the thumb; getMyProgress
 * and setMyProgress add and subtract the minimum, and the listener receives values already
 * shifted.
 */
package com.jalbevo.filecutmerge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MinMaxSeekBar extends SeekBar{

    private int minValue=0;
    private int maxValue=100;

    public MinMaxSeekBar(Context context){
        super(context);
    }
    public MinMaxSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MinMaxSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * minValue must be set before setMyProgress, which subtracts it; setRange(2, 10, 5) gives a
     * base max of 8 and progress 3, read back as 5.
     */
    public void setRange(int min,int max,int current){
        maxValue=max;
        minValue=min;
        this.setMax(max-min);
        this.setMyProgress(current);
    }

    public synchronized int getMyProgress(){
        return getProgress()+minValue;
    }
    public synchronized void setMyProgress(int progress){
        this.setProgress(progress-minValue);
    }

    private OnProgressChangeListener progressListener;

    public void setMyProgressChangeListener(OnProgressChangeListener listener){
        this.progressListener=listener;
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // progressListener is assigned before this wrapper is installed, so it is set
                // whenever this fires.
                progressListener.onValueChanged(seekBar,progress+minValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Final so subclasses cannot override it; calling it replaces the wrapper set by
     * setMyProgressChangeListener.
     */
    @Override
    public final void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        super.setOnSeekBarChangeListener(l);
    }
    public interface OnProgressChangeListener{
        void onValueChanged(SeekBar seekBar, int value);
    }
}
