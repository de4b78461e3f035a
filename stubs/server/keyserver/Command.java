package keyserver;

/**
 * Stand-in for the key server: one CMD of POST /api. Area classes register theirs with
 * {@link Commands#register}.
 */
public interface Command {
    Reply run(Call call) throws Exception;
}
