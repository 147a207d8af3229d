package org.zalmerel.audio;

/**
 * Writes sound samples (or sound data) to a "line out" line which typically is
 * the speaker of a computing device.
 *
 * @param <S> The type of {@link SoundAmplitude} to be written to the "line out"
 *        line.
 * @param <B> The builder which implements the {@link LineOutAmplitudeWriter}.
 */
public interface LineOutAmplitudeWriter<S extends SoundAmplitude, B extends LineOutAmplitudeWriter<S, B>> extends AmplitudeWriter<S, B>, BitsPerAmplitudeAccessor.BitsPerAmplitudeProperty, BitsPerAmplitudeAccessor.BitsPerAmplitudeBuilder<B> {

}
