package valnonix.apps.vd.scoring;

import valnonix.apps.hashing.ObjectHelper;

public class ScoredLabel {

    public final float score;
    public final String label;

    public ScoredLabel(float score, String label) {
        this.score = score;
        this.label = label;
    }

    @Override
    public int hashCode() {
        return ObjectHelper.hashAll(score == 0 ? 0f : score, label);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScoredLabel)) {
            return false;
        }

        ScoredLabel other = (ScoredLabel)obj;
        // Scores compare with float ==, so NaN never equals itself and 0.0 equals -0.0; hashCode
        // hashes -0.0 as 0.0 to agree.
        return this.score == other.score && ObjectHelper.equal(this.label, other.label);
    }
}
