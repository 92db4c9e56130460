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
        return ObjectHelper.hashAll(score, label);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScoredLabel)) {
            return false;
        }

        ScoredLabel other = (ScoredLabel)obj;
        // Scores compare with float ==, so NaN never equals itself and 0.0 equals -0.0; hashCode
        // goes by boxed values and may not agree on those cases.
        return this.score == other.score && ObjectHelper.equal(this.label, other.label);
    }
}
