/*
 * Writes the mix of two sine waves into a caller's buffer, either as scaled short samples or as
 * 16-bit little-endian PCM bytes. The Tone overload maps each DTMF constant to a pair of
 * frequencies, one from 697/770/852/941 Hz and one from 1209/1336/1477/1633 Hz, and passes them to
 * the short[] overload. Each numeric overload builds two sine series in temporary arrays, averages
 * them, then writes the result from the given offset. Only whole seconds are supported, and the
 * caller must supply a buffer large enough for the result.
 */
package net.cytatra.voip.caller;

public class ToneGeneratorBytes {

    public static void generateTone(short[] playbackData, int offset, int sampleRate, int seconds, Tone tone) {
        // Every constant has a case, so the default branch is never taken for a non-null tone,
        // while a null tone makes the switch throw a NullPointerException.
        switch (tone) {
            case DTMF_1:
                generateTone(playbackData, offset, sampleRate, seconds, 697,1209); break;
            case DTMF_2:
                generateTone(playbackData, offset, sampleRate, seconds, 697,1336); break;
            case DTMF_3:
                generateTone(playbackData, offset, sampleRate, seconds, 697,1477); break;
            case DTMF_A:
                generateTone(playbackData, offset, sampleRate, seconds, 697,1633); break;
            case DTMF_4:
                generateTone(playbackData, offset, sampleRate, seconds, 770,1209); break;
            case DTMF_5:
                generateTone(playbackData, offset, sampleRate, seconds, 770,1336); break;
            case DTMF_6:
                generateTone(playbackData, offset, sampleRate, seconds, 770,1477); break;
            case DTMF_B:
                generateTone(playbackData, offset, sampleRate, seconds, 770,1633); break;
            case DTMF_7:
                generateTone(playbackData, offset, sampleRate, seconds,  852,1209); break;
            case DTMF_8:
                generateTone(playbackData, offset, sampleRate, seconds,  852,1336); break;
            case DTMF_9:
                generateTone(playbackData, offset, sampleRate, seconds,  852,1477); break;
            case DTMF_C:
                generateTone(playbackData, offset, sampleRate, seconds,  852,1633); break;
            case DTMF_S:
                generateTone(playbackData, offset, sampleRate, seconds,  941,1209); break;
            case DTMF_0:
                // The frequencies come in the opposite order to the other cases, but averaging is
                // symmetric, so the result is the same as passing 941 and then 1336.
                generateTone(playbackData, offset, sampleRate, seconds,  1336,941); break;
            case DTMF_P:
                generateTone(playbackData, offset, sampleRate, seconds,  941,1477); break;
            case DTMF_D:
                generateTone(playbackData, offset, sampleRate, seconds,  941,1633); break;
            default:
            break;
        }
    }

    /** Fills the buffer with one scaled sample per element of the mix of two sine waves, starting at offset. */
    public static void generateTone(short[] buffer, int offset, int sampleRate, int duration, double frequencyA, double frequencyB){
        // With sampleRate 8000 and duration 1 this is 8000 samples, and the buffer must hold at
        // least that many elements after offset.
        int numberOfSamples = duration * sampleRate;
        // Gives how many samples one period spans, for example 8000 / 697 ≈ 11.48, so the sine
        // argument advances by 2π each time i grows by that amount.
        double samplesPerCycleA = sampleRate / frequencyA;
        double samplesPerCycleB =  sampleRate / frequencyB;

        double sample1[] = new double[numberOfSamples];
        double sample2[] = new double[numberOfSamples];
        double sample[] = new double[numberOfSamples];

        for (int i = 0; i < numberOfSamples; i++) {
            sample1[i] = Math.sin(2 * Math.PI * i / (samplesPerCycleA));
        }
        for (int i = 0; i < numberOfSamples; i++) {
            sample2[i] = Math.sin(i * 2 * Math.PI / (samplesPerCycleB));
        }

        for (int i = 0; i < numberOfSamples; i++) {
            // Averaging rather than adding keeps each value within −1 to 1, even where both waves
            // peak together.
            sample[i]=(sample1[i]+sample2[i])/2.0;
        }
        // Prints a line to standard output on every call.
        System.out.println("GENERADO TONOOOOO");
        int idx = offset;
        for (final double dVal : sample) {
            // Scaling by 8000 keeps every value within ±8000, well inside the short range, so the
            // cast never wraps.
            buffer[idx++] = (short) ((dVal * 8000.0));
        }
    }

    /** Fills the buffer with the mix of two sine waves as 16-bit little-endian PCM, starting at offset. */
    public static void generateTone(byte[] buffer, int offset, int sampleRate, int duration, double frequencyA, double frequencyB){
        // Each sample takes two bytes, so the buffer needs 2 * duration * sampleRate bytes after
        // offset. For example, one second at 8000 Hz needs 16000 bytes.
        int numberOfSamples = duration * sampleRate;
        double samplesPerCycleA = sampleRate / frequencyA;
        double samplesPerCycleB =  sampleRate / frequencyB;

        double sample1[] = new double[numberOfSamples];
        double sample2[] = new double[numberOfSamples];
        double sample[] = new double[numberOfSamples];

        for (int i = 0; i < numberOfSamples; i++) {
            sample1[i] = Math.sin(2 * Math.PI * i / (samplesPerCycleA));
        }
        for (int i = 0; i < numberOfSamples; i++) {
            sample2[i] = Math.sin(i * 2 * Math.PI / (samplesPerCycleB));
        }

        for (int i = 0; i < numberOfSamples; i++) {
            sample[i]=(sample1[i]+sample2[i])/2.0;
        }
        System.out.println("GENERADO TONOOOOO");
        int idx = offset;
        for (final double dVal : sample) {
            // Scaling by Short.MAX_VALUE keeps the magnitude at most 32767, so the cast fits a
            // short.
            short val = (short) ((dVal * Short.MAX_VALUE));
            // Low byte first and high byte second: a value of 256 becomes 0x00 then 0x01, and −1
            // becomes 0xFF then 0xFF.
            buffer[idx++] = (byte) ((val & 0x00ff) );
            buffer[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
    }

    /**
     * Needs the exact constant name, such as "DTMF_5"; an unknown name throws
     * IllegalArgumentException and null throws NullPointerException. Unlike the generators it is
     * an instance method.
     */
    public Tone getToneByString(String tone){
        return Tone.valueOf(tone);
    }

    public enum Tone {
        DTMF_0,
        DTMF_1,
        DTMF_2,
        DTMF_3,
        DTMF_4,
        DTMF_5,
        DTMF_6,
        DTMF_7,
        DTMF_8,
        DTMF_9,
        DTMF_A,
        DTMF_B,
        DTMF_C,
        DTMF_D,
        DTMF_S,
        DTMF_P
    }

}
