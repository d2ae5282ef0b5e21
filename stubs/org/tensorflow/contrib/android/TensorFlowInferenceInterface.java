// Stand-in for TensorFlow's Android class (its native library needs Android): on TensorFlow Java.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;

public class TensorFlowInferenceInterface {
    private final Session session;
    private final List<Tensor> inputs = new ArrayList<>();
    private Session.Runner runner;
    private Result outputs;

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        Graph graph = new Graph();
        // Opens the name only as an asset; the real class falls back to a file path when a name
        // without the asset prefix is not an asset.
        try (InputStream in = assetManager.open(model.replace("file:///android_asset/", ""))) {
            graph.importGraphDef(GraphDef.parseFrom(in));
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model " + model, e);
        }
        session = new Session(graph);
        runner = session.runner();
    }

    public void feed(String inputName, float[] src, long... dims) {
        Tensor tensor = TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src));
        inputs.add(tensor);
        runner.feed(inputName, tensor);
    }

    public void run(String[] outputNames) {
        for (String name : outputNames)
            runner.fetch(name);
        if (outputs != null)
            outputs.close();
        outputs = runner.run();
        runner = session.runner();
        inputs.forEach(Tensor::close);
        inputs.clear();
    }

    public void fetch(String outputName, float[] dst) {
        ((TFloat32) outputs.get(outputName).get()).copyTo(DataBuffers.of(dst));
    }
}
