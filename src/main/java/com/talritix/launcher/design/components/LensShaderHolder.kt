package com.talritix.launcher.design.components

import android.graphics.RuntimeShader

/** One lens shader, used by one thread at a time. */
internal class LensShaderHolder {
    /**
     * t rises from 0 at edgePx inside the border to 1 at it, then is squared. Content is sampled
     * up to bendPx inward along the edge normal and lit from the upper left. The radius is capped
     * at half the shorter side, and alpha is always 1.
     */
    val shader = RuntimeShader(
        "\nuniform shader content;\nuniform float2 size;\nuniform float radius;\nuniform float bendPx;\nuniform float edgePx;\nuniform float4 tint;\n\nfloat sdRoundRect(float2 p, float2 b, float r) {\n  float2 q = abs(p) - b + r;\n  return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;\n}\n\nhalf4 main(float2 coord) {\n  float2 half_ = size * 0.5;\n  float2 p = coord - half_;\n  float r = min(radius, min(half_.x, half_.y));\n  float d = sdRoundRect(p, half_, r);\n  float t = clamp(1.0 + d / edgePx, 0.0, 1.0);\n  t = t * t;\n  float e = 1.0;\n  float2 n = float2(\n      sdRoundRect(p + float2(e, 0.0), half_, r) - sdRoundRect(p - float2(e, 0.0), half_, r),\n      sdRoundRect(p + float2(0.0, e), half_, r) - sdRoundRect(p - float2(0.0, e), half_, r));\n  float nl = length(n);\n  n = nl > 0.0001 ? n / nl : float2(0.0, -1.0);\n  float2 samplePos = coord - n * bendPx * t;\n  samplePos = clamp(samplePos, float2(0.0), size);\n  half4 c = content.eval(samplePos);\n  float2 light = normalize(float2(-0.55, -0.83));\n  float spec = pow(max(dot(n, light), 0.0), 3.0) * t;\n  float shade = pow(max(dot(n, -light), 0.0), 2.0) * t;\n  float3 rgb = mix(float3(c.rgb), tint.rgb, tint.a);\n  rgb += float3(spec * 0.16);\n  rgb -= float3(shade * 0.06);\n  return half4(half3(rgb), 1.0);\n}\n"
    )
}
