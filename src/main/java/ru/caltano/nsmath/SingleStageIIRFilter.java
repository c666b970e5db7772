/*
 * Runs one second-order recursive filter section on each channel of a multichannel float signal.
 * Each channel keeps its last two inputs and last two outputs, so successive calls continue one
 * stream with no restart. Both filtering methods read and update this shared history.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

public class SingleStageIIRFilter implements MultiChannelFilter {
    private int mChannelsNumber;
    /**
     * For each channel, index 1 holds the previous sample and index 0 the one before it. buffers
     * stores inputs and buffers_feedback stores outputs.
     */
    private float[][] buffers;
    private float[][] buffers_feedback;

    private double mA0, mA1;
    private double mB0, mB1, mB2;

    @Override
    public int GetOrder() {
        return 2;
    }

    public SingleStageIIRFilter(int channels_number, double a0, double a1,
                         double b0, double b1, double b2) {
        this.mChannelsNumber = channels_number;
        this.mA0 = a0;
        this.mA1 = a1;
        this.mB0 = b0;
        this.mB1 = b1;
        this.mB2 = b2;
        buffers = new float[mChannelsNumber][];
        buffers_feedback = new float[mChannelsNumber][];
        for (int i = 0; i < mChannelsNumber; i++) {
            buffers[i] = new float[2];
            Arrays.fill(buffers[i], 0);
            buffers_feedback[i] = new float[2];
            Arrays.fill(buffers_feedback[i], 0);
        }
    }

    public float[][] doFilterOld(float[][] in) {
        float[][] out = new float[mChannelsNumber][];
        // Every channel is filtered over the length of channel 0.
        int portion_length = in[0].length;
        for (int i = 0; i < mChannelsNumber; i++) {
            out[i] = new float[portion_length];
            for (int j = 0; j < portion_length; j++) {
                // Computes y[n] = b0·x[n] + b1·x[n-1] + b2·x[n-2] - a0·y[n-1] - a1·y[n-2]. The
                // leading feedback coefficient is taken as 1, so a0 and a1 are the two that follow
                // it.
                out[i][j] = (float) (((mB0 * in[i][j]) + (mB1 * buffers[i][1]) +
                        (mB2 * buffers[i][0])
                        - (mA0 * buffers_feedback[i][1])
                        - (mA1 * buffers_feedback[i][0])));
                // History shifts only after the output is computed, so the current sample is never
                // used as its own past.
                buffers[i][0] = buffers[i][1];
                buffers[i][1] = in[i][j];

                buffers_feedback[i][0] = buffers_feedback[i][1];
                buffers_feedback[i][1] = out[i][j];
            }
        }
        return out;
    }

    @Override
    public void doFilterToBuffer(float[][] in, int in_offset,
                                 float[][] out, int out_offset,
                                 int frame_length) {
        int portion_length = frame_length;
        for (int i = 0; i < mChannelsNumber; i++) {
            for (int j = 0; j < portion_length; j++) {
                // Uses the same recurrence as doFilterOld, but reads and writes at the given
                // offsets into caller-owned arrays. Each channel row must hold offset plus
                // frame_length samples.
                out[i][out_offset + j] = (float) (((mB0 * in[i][in_offset + j]) + (mB1 * buffers[i][1])
                        + (mB2 * buffers[i][0]) - (mA0 * buffers_feedback[i][1])
                        - (mA1 * buffers_feedback[i][0])));
                buffers[i][0] = buffers[i][1];
                buffers[i][1] = in[i][in_offset + j];

                buffers_feedback[i][0] = buffers_feedback[i][1];
                buffers_feedback[i][1] = out[i][out_offset + j];
            }
        }
    }
}
