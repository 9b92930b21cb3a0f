"""Stand-in for the SenseVoice model, which can't be had here: writes model.onnx beside this
script, with the four inputs that SenseVoiceBench feeds (x float [1, T, 560], x_length,
language, text_norm int32 [1]) and one output x @ W of shape [1, T, 4].
Run with /usr/bin/python3 (Debian's python3-onnx and python3-numpy)."""
import os

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

w = numpy_helper.from_array(np.random.default_rng(0).standard_normal((560, 4)).astype(np.float32), "w")
graph = helper.make_graph(
    [helper.make_node("MatMul", ["x", "w"], ["logits"])],
    "sensevoice_stand_in",
    [helper.make_tensor_value_info("x", TensorProto.FLOAT, [1, "T", 560])]
    + [helper.make_tensor_value_info(n, TensorProto.INT32, [1]) for n in ("x_length", "language", "text_norm")],
    [helper.make_tensor_value_info("logits", TensorProto.FLOAT, [1, "T", 4])],
    [w],
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], ir_version=8)
onnx.checker.check_model(model)
onnx.save(model, os.path.join(os.path.dirname(os.path.abspath(__file__)), "model.onnx"))
