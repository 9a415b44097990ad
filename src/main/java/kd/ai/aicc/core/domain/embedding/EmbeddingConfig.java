/*
 * A mutable bean for one embedding configuration: the owning LLM type id, the service number, its
 * own number and name, and the chunk size, vector dimension, batch size and two flags. It enforces
 * no ranges, so any int is accepted for each count or flag.
 */
package kd.ai.aicc.core.domain.embedding;

/**
 * One embedding configuration (aicc_embedding_config). Flags are kept as 1 or 0.
 */
public class EmbeddingConfig {
    /**
     * A primitive long, so a configuration without an LLM type reads as 0.
     */
    private long llmTypeId;
    private String serviceNumber;
    private String number;
    private String name;
    /**
     * chunkToken, dimension and batchSize are not checked here; a missing value reads as 0, so a
     * caller that divides or allocates by them must guard against 0 itself.
     */
    private int chunkToken;
    private int dimension;
    /**
     * This field and preset are the flags; since they are plain ints, values other than 1 or 0
     * pass through unchecked.
     */
    private int isApiDimension;
    private int batchSize;
    private int preset;

    public long getLlmTypeId() {
        return llmTypeId;
    }

    public void setLlmTypeId(long llmTypeId) {
        this.llmTypeId = llmTypeId;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChunkToken() {
        return chunkToken;
    }

    public void setChunkToken(int chunkToken) {
        this.chunkToken = chunkToken;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public int getIsApiDimension() {
        return isApiDimension;
    }

    public void setIsApiDimension(int isApiDimension) {
        this.isApiDimension = isApiDimension;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getPreset() {
        return preset;
    }

    public void setPreset(int preset) {
        this.preset = preset;
    }
}
