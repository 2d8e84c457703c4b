package com.pelvaria.engine;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the device's microphone, fed to Robolectric's ShadowAudioRecord (whose own source
 * answers every read at once with silence, so a recording loop would fill memory): it gives a
 * 440 Hz tone as 16-bit little-endian mono PCM, at the pace a microphone delivers it at 8000 Hz.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSource
{
    private static final int SAMPLE_RATE = 8000;
    private long m_lSample = 0;

    private Microphone()
    {
    }

    /** Makes this the source of every AudioRecord from now on. */
    static void Install()
    {
        ShadowAudioRecord.setSourceProvider(record -> new Microphone());
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
    {
        int samples = sizeInBytes / 2;
        try
        {
            Thread.sleep(Math.max(1, samples * 1000L / SAMPLE_RATE));
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return 0;
        }
        for (int i = 0; i < samples; i++, m_lSample++)
        {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * m_lSample / SAMPLE_RATE));
            audioData[offsetInBytes + 2 * i] = (byte) (v & 0xff);
            audioData[offsetInBytes + 2 * i + 1] = (byte) (v >> 8);
        }
        return samples * 2;
    }
}
