/*
 * Runs the DocQuad network with ONNX Runtime. One runner, and so one session, is kept per model
 * asset; the model's bytes are read from the app's assets. run takes the [1,3,256,256] NCHW input
 * and returns the model's first output flattened.
 */
package com.galmenix.capimageutils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

/**
 * Only the first input name is fed by run, and only the first output is read back.
 */
public final class DocQuadOrtRunner {

    /**
     * The input array must hold exactly 1*3*256*256 = 196608 floats to match this shape.
     */
    private static final long[] INPUT_SHAPE = {1, 3, 256, 256};
    /**
     * Keyed by asset path and guarded by the class lock of getInstance; entries are never removed,
     * so each session lives as long as the process.
     */
    private static final Map<String, DocQuadOrtRunner> INSTANCES = new HashMap<>();

    private final OrtEnvironment env;
    private final OrtSession session;
    private final String inputName;

    private DocQuadOrtRunner(byte[] model) throws OrtException {
        env = OrtEnvironment.getEnvironment();
        session = env.createSession(model, new OrtSession.SessionOptions());
        inputName = session.getInputNames().iterator().next();
    }

    /**
     * Synchronized, so two threads asking for the same asset load it once. A failed read or
     * session leaves no entry, so the next call tries again.
     */
    public static synchronized DocQuadOrtRunner getInstance(Context context, String assetPath)
            throws IOException, OrtException {
        DocQuadOrtRunner runner = INSTANCES.get(assetPath);
        if (runner == null) {
            byte[] model;
            try (InputStream in = context.getAssets().open(assetPath)) {
                model = in.readAllBytes();
            }
            runner = new DocQuadOrtRunner(model);
            INSTANCES.put(assetPath, runner);
        }
        return runner;
    }

    /**
     * Calls on one runner go one at a time. The tensor and the result are closed when the block
     * ends, so the output is copied out first.
     */
    public synchronized float[] run(float[] input) throws OrtException {
        try (OnnxTensor tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(input), INPUT_SHAPE);
             OrtSession.Result result = session.run(Collections.singletonMap(inputName, tensor))) {
            FloatBuffer output = ((OnnxTensor) result.get(0)).getFloatBuffer();
            float[] flat = new float[output.remaining()];
            output.get(flat);
            return flat;
        }
    }
}
