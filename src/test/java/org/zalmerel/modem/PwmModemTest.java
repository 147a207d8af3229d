package org.zalmerel.modem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zalmerel.io.BytesDestination;
import org.zalmerel.io.BytesSource;

class PwmModemTest {

	private static final byte[] FIRST = "Sent as PWM pulses".getBytes( StandardCharsets.UTF_8 );
	private static final byte[] SECOND = { 0, -1, 0x55, 0x40, 7 };
	private static final byte[] BOTH = ByteBuffer.allocate( FIRST.length + SECOND.length ).put( FIRST ).put( SECOND ).array();

	@Test
	void bytesComeBackWhole() throws IOException {
		// Signal thresholds as the AUDIO and LINE profiles set them; RIGHT is read three samples
		// at a time, so stereo frames split across reads.
		assertArrayEquals( BOTH, roundTrip( metrics( PwmModemMode.SOFT_MODEM_1, 1_000, ChannelSelector.MONO, ModulationFormat.SHORT ), 4096 ) );
		assertArrayEquals( BOTH, roundTrip( metrics( PwmModemMode.SOFT_MODEM_2, 2_000, ChannelSelector.RIGHT, ModulationFormat.SHORT ), 3 ) );
		// 8-bit PCM, both channels mixed.
		final PwmModemMetrics theMetrics = metrics( PwmModemMode.SOFT_MODEM_2, 7, ChannelSelector.STEREO, ModulationFormat.BYTE );
		final ByteArrayOutputStream theOut = new ByteArrayOutputStream();
		send( new PwmModemEncoder( theMetrics, (BytesSource) theOut::write ) );
		final ByteArrayInputStream theIn = new ByteArrayInputStream( theOut.toByteArray() );
		assertArrayEquals( BOTH, new PwmModemDecoder( theMetrics, new BytesDestination() {
			@Override
			public int available() {
				return Math.min( 5, theIn.available() );
			}

			@Override
			public byte receiveByte() {
				return (byte) theIn.read();
			}
		} ).receiveAllBytes() );
	}

	@Test
	void damagedFramesAreDropped() throws IOException {
		final PwmModemMetrics theMetrics = metrics( PwmModemMode.SOFT_MODEM_2, 2_000, ChannelSelector.MONO, ModulationFormat.SHORT );
		final PcmBuffer theBuffer = new PcmBuffer();
		final PwmModemEncoder theEncoder = new PwmModemEncoder( theMetrics, theBuffer );
		for ( byte eByte : new byte[] { 0x40, 0x41, 0x42 } ) {
			theEncoder.transmitBytes( new byte[] { eByte }, 0, 1 );
		}
		// A frame is 264 pulses: 128 preamble, 64 sync, 32 length, 8 payload and 32 CRC bits.
		final short[] thePcm = PcmBuffer.rerecord( theMetrics, theBuffer.toShorts(), aPulses -> {
			// 0x40 becomes 0x80, the same length on tape but the wrong CRC.
			Collections.swap( aPulses, 224, 225 );
			// Three times the zero pulse fits no bit.
			aPulses.set( 264 + 227, new PwmPulse( 750.0d ) );
		} );
		assertArrayEquals( new byte[] { 0x42 }, new PwmModemDecoder( theMetrics, PcmBuffer.toDestination( thePcm, 4096 ) ).receiveAllBytes() );
	}

	@Test
	void pulsesRunFromEdgeToEdgeAndEndInSilence() throws IOException {
		// One frame is 1000 µs; each pulse starts at a falling edge.
		final PwmPulseDecoder theDecoder = new PwmPulseDecoder( PwmPulseConfiguration.builder().withSampleRate( 1_000 ).withSignalThreshold( 100 ).withPulseEdge( PwmPulseEdge.FALLING ).withSignalTimeoutMicros( 3_000.0d ).build() );
		final List<PwmPulse> thePulses = new ArrayList<>();
		// Noise within the threshold is silence, the rise out of it opens no pulse, and the dip
		// to 50 keeps the low level.
		theDecoder.decode( new short[] { 90, -90, 200, -200, -200, 50, 200 }, thePulses::add );
		assertEquals( DemodulatorStatus.DECODING, theDecoder.getDemodulatorStatus() );
		theDecoder.decode( new short[] { 200, -200, 200, 200, 200, 0, 0, 0, 0, 90, -90 }, thePulses::add );
		assertEquals( List.of( new PwmPulse( 3_000.0d, 2_000.0d ), new PwmPulse( 1_000.0d, 3_000.0d ) ), thePulses );
		assertEquals( DemodulatorStatus.IDLE, theDecoder.getDemodulatorStatus() );
		// Fractions of a frame are carried: 1000 pulses of 250 µs and 5 ms of silence at 44.1 kHz.
		final PcmBuffer theBuffer = new PcmBuffer();
		final PwmPulseEncoder theEncoder = new PwmPulseEncoder( PwmModemMode.SOFT_MODEM_2, theBuffer );
		theEncoder.beginTransmission();
		theEncoder.transmit( Collections.nCopies( 1_000, PwmModemMode.SOFT_MODEM_2.getZeroPulse() ).toArray( PwmPulse[]::new ), 0, 1_000 );
		theEncoder.endTransmission();
		assertEquals( 11_245, theBuffer.toShorts().length );
	}

	private static PwmModemMetrics metrics( PwmModemMode aMode, int aSignalThreshold, ChannelSelector aChannelSelector, ModulationFormat aFormat ) {
		return PwmModemConfiguration.builder( aMode ).withModulationFormat( aFormat ).withChannelSelector( aChannelSelector ).withSignalThreshold( aSignalThreshold ).build();
	}

	private static byte[] roundTrip( PwmModemMetrics aMetrics, int aChunk ) throws IOException {
		final PcmBuffer theBuffer = new PcmBuffer();
		send( new PwmModemEncoder( aMetrics, theBuffer ) );
		return new PwmModemDecoder( aMetrics, PcmBuffer.toDestination( theBuffer.toShorts(), aChunk ) ).receiveAllBytes();
	}

	private static void send( PwmModemEncoder aEncoder ) throws IOException {
		aEncoder.transmitBytes( FIRST, 0, FIRST.length );
		aEncoder.transmitBytes( SECOND, 0, SECOND.length );
		aEncoder.close();
	}
}
