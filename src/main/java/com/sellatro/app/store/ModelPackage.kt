package com.sellatro.app.store

import com.sellatro.app.learn.RankContract

/**
 * 下发的公共排序模型包。校验通过的包以 [Verdict.Accepted] 交给 [ModelVersions.stage]。
 */
object ModelPackage {
    /** 包的清单：模型版本号。 */
    class Manifest(val modelVersion: String)

    sealed class Verdict {
        class Accepted(val manifest: Manifest, val parameters: RankContract.Parameters) : Verdict()
    }
}
