/*
 * Names the embedding request styles and maps a stored code string back to its constant.
 */
package kd.ai.aicc.core.domain.embedding;

public enum Embedding {
    EMBEDDING_OPENAI("EMBEDDING_OPENAI"),
    EMBEDDING_HUAWEI_TEI("EMBEDDING_HUAWEI_TEI");

    private String number;

    Embedding(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Scans the constants in order and compares each code exactly, so case matters. An unknown or
     * null code returns null, so callers must check the result.
     */
    public static Embedding parse(String number) {
        for (Embedding embedding : Embedding.values()) {
            if (embedding.getNumber().equals(number)) {
                return embedding;
            }
        }
        return null;
    }

}
