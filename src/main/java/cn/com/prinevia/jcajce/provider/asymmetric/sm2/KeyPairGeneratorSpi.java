/*
 * Generates SM2 key pairs through the JCA KeyPairGenerator API by wrapping a Bouncy Castle
 * ECKeyPairGenerator. An initialize call turns one of four inputs into ECKeyGenerationParameters:
 * a key size, a named curve, an explicit parameter spec, or a null spec that falls back on the
 * provider's implicitlyCA parameters. It also records which kind of spec was used in ecParams and
 * initialises the engine. generateKeyPair then draws a raw pair from the engine and wraps it in
 * key classes chosen by the kind of ecParams. Calling generateKeyPair before any initialize first
 * runs initialize with the default 256-bit size.
 */
package cn.com.prinevia.jcajce.provider.asymmetric.sm2;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jcajce.provider.config.ProviderConfiguration;
import cn.com.prinevia.jce.provider.PrineviaProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Integers;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Hashtable;

abstract public class KeyPairGeneratorSpi
    extends KeyPairGenerator
{
    public KeyPairGeneratorSpi(String algorithmName)
    {
        super(algorithmName);
    }

    public static class SM2
        extends KeyPairGeneratorSpi
    {
        /**
         * Maps a key size in bits to the named curve used for it; initialize(int, SecureRandom)
         * accepts only these three sizes.
         */
        private static Hashtable ecParameters = new Hashtable();

        static 
        {
            ecParameters.put(Integers.valueOf(192), new ECGenParameterSpec("prime192v1"));
            ecParameters.put(Integers.valueOf(239), new ECGenParameterSpec("prime239v1"));
            ecParameters.put(Integers.valueOf(256), new ECGenParameterSpec("sm2p256v1"));
        }

        /**
         * Built by whichever initialize branch runs and passed to engine.init; it carries both the
         * domain parameters and the random source the engine draws keys from.
         */
        ECKeyGenerationParameters param;
        ECKeyPairGenerator engine = new ECKeyPairGenerator();

        /**
         * Records the spec from the last successful initialize: null for implicitlyCA, a Bouncy
         * Castle ECParameterSpec, or a JCA ECParameterSpec (named curves land here as
         * ECNamedCurveSpec). generateKeyPair picks its key classes from this value.
         */
        Object ecParams = null;
        /**
         * Read only when generateKeyPair runs before any initialize call.
         */
        int strength = 256;  // default key size for SM2
        SecureRandom random = CryptoServicesRegistrar.getSecureRandom();
        /**
         * Set at the end of initialize(AlgorithmParameterSpec, SecureRandom), after engine.init; a
         * call that throws earlier does not set it.
         */
        boolean initialised = false;
        String algorithm;
        ProviderConfiguration configuration;

        /**
         * Takes the provider-wide configuration, which supplies the implicitlyCA parameters and
         * the additional named curves used during lookup.
         */
        public SM2()
        {
            super("SM2");
            algorithm = "SM2";
            this.configuration = PrineviaProvider.CONFIGURATION;
        }

        public SM2(String algorithm, ProviderConfiguration configuration)
        {
            super(algorithm);
            this.algorithm = algorithm;
            this.configuration = configuration;
        }

        protected ECKeyGenerationParameters createKeyGenParamsBC(
            ECParameterSpec p,
            SecureRandom    r)
        {
            return new ECKeyGenerationParameters(new ECDomainParameters(p.getCurve(), p.getG(), p.getN(), p.getH()), r);
        }

        /**
         * Converts the JCA curve and generator into Bouncy Castle types and widens the int
         * cofactor to BigInteger, because ECDomainParameters takes only Bouncy Castle objects.
         */
        protected ECKeyGenerationParameters createKeyGenParamsJCE(
            java.security.spec.ECParameterSpec    p,
            SecureRandom                          r)
        {
            ECCurve curve = EC5Util.convertCurve(p.getCurve());
            ECPoint g = EC5Util.convertPoint(curve, p.getGenerator());
            BigInteger n = p.getOrder();
            BigInteger h = BigInteger.valueOf(p.getCofactor());
            ECDomainParameters dp = new ECDomainParameters(curve, g, n, h);

            return new ECKeyGenerationParameters(dp, r);
        }

        /**
         * Resolves a curve name or dotted OID in three steps: SM2CurveHelper by name or OID, then
         * the Bouncy Castle named-curve table by OID, then the configuration's additional curves
         * by OID. A string that is not a valid OID makes the ASN1ObjectIdentifier constructor
         * throw IllegalArgumentException, which is reported as an unknown curve name; "nocurve",
         * for example, ends there if the helper returns null. The unknown-OID
         * InvalidAlgorithmParameterException is not an IllegalArgumentException, so the catch lets
         * it through.
         */
        protected ECNamedCurveSpec createNamedCurveSpec(String name)
            throws InvalidAlgorithmParameterException
        {
            X9ECParameters          ecP;
            
            //
            // try the name or OID, then the configured additional curves
            //
            ecP = SM2CurveHelper.getX9ECParameters(name);
            if (ecP == null)
            {
                try
                {
                    ecP = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(name));
                    if (ecP == null) 
                    {
                    	ecP = (X9ECParameters)configuration.getAdditionalECParameters().get(new ASN1ObjectIdentifier(name));
                    	if (ecP == null)
                    	{
                            throw new InvalidAlgorithmParameterException("unknown curve OID: " + name);
                        }
                    }
                }
                catch (IllegalArgumentException ex)
                {
                    throw new InvalidAlgorithmParameterException("unknown curve name: " + name);
                }
            }

            // The seed is passed as null, so the spec carries no seed even when the curve table
            // has one.
            return new ECNamedCurveSpec(name, ecP.getCurve(), ecP.getG(), ecP.getN(), ecP.getH(), null);
        }

        /**
         * The key classes depend on ecParams. A Bouncy Castle spec gives two BC keys carrying that
         * spec, and null gives BC keys with no explicit parameters. Any JCA spec, including the
         * ECNamedCurveSpec set by a named-curve or key-size initialize, gives a BCECPublicKey
         * paired with an SM2PrivateKey holding the scalar and the public point.
         */
        public KeyPair generateKeyPair()
        {
            if (!initialised)
            {
                // 256 maps to sm2p256v1 in ecParameters, so an uninitialised generator produces
                // keys on that curve using a fresh SecureRandom.
                initialize(strength, new SecureRandom());
            }
            
            AsymmetricCipherKeyPair     pair = engine.generateKeyPair();
            ECPublicKeyParameters       pub = (ECPublicKeyParameters)pair.getPublic();
            ECPrivateKeyParameters      priv = (ECPrivateKeyParameters)pair.getPrivate();
            
            if (ecParams instanceof ECParameterSpec) {
                ECParameterSpec         p = (ECParameterSpec)ecParams;
                BCECPublicKey           pubKey = new BCECPublicKey(algorithm, pub, p, configuration);
                
                return new KeyPair(pubKey, new BCECPrivateKey(algorithm, priv, pubKey, p, configuration));
            } else if (ecParams == null) {
                return new KeyPair(new BCECPublicKey(algorithm, pub, configuration),
                        new BCECPrivateKey(algorithm, priv, configuration));
            } else {
                java.security.spec.ECParameterSpec         p = (java.security.spec.ECParameterSpec)ecParams;
                BCECPublicKey           pubKey = new BCECPublicKey(algorithm, pub, p, configuration);
                
                return new KeyPair(pubKey,
                		new SM2PrivateKey(priv, pub));
            }
        }

        /**
         * Example: initialize(256, r) finds ECGenParameterSpec("sm2p256v1") and the spec overload
         * resolves it as a named curve, while initialize(128, r) finds no entry and throws
         * InvalidParameterException. The checked exception from the spec overload is rethrown
         * unchecked because this overload cannot declare it.
         */
        public void initialize(
            int strength,
            SecureRandom random)
        {
            this.strength = strength;
            this.random = random;

            ECGenParameterSpec ecParams = (ECGenParameterSpec)ecParameters.get(Integers.valueOf(strength));

            if (ecParams == null)
            {
                throw new InvalidParameterException("unknown key size.");
            }

            try
            {
                initialize(ecParams, random);
            }
            catch (InvalidAlgorithmParameterException e)
            {
                throw new InvalidParameterException("key size not configurable.");
            }
        }

        /**
         * set up the key generation parameters for a named curve.
         *
         * @param curveName the name or OID of the curve.
         * @param random the random byte source to be used by the generator.
         * @throws InvalidAlgorithmParameterException if the curve is unknown.
         */
        protected void initializeNamedCurve(
            String          curveName,
            SecureRandom    random)
            throws InvalidAlgorithmParameterException
        {
            // ecParams and param are assigned only after the lookup succeeds, so an unknown curve
            // leaves the previous settings in place.
            ECNamedCurveSpec p = createNamedCurveSpec(curveName);

            ecParams = p;

            param = createKeyGenParamsJCE(p, random);
        }

        public void initialize(
            AlgorithmParameterSpec  params,
            SecureRandom            random)
            throws InvalidAlgorithmParameterException
        {

            // A null spec takes the curve from the configuration's implicitlyCA; ecParams is
            // cleared so generated keys are built without explicit parameters.
            if (params == null)
            {
                ECParameterSpec implicitCA = configuration.getEcImplicitlyCa();

                if (implicitCA == null)
                {
                    throw new InvalidAlgorithmParameterException("null parameter passed but no implicitCA set");
                }

                ecParams = null;
                param = createKeyGenParamsBC(implicitCA, random);
            }
            else if (params instanceof ECParameterSpec)
            {
                // Bouncy Castle's ECParameterSpec and the JCA ECParameterSpec are separate types,
                // each needing its own conversion; an ECNamedCurveSpec passed in directly takes
                // the JCA branch.
                ecParams = params;
                param = createKeyGenParamsBC((ECParameterSpec)params, random);
            }
            else if (params instanceof java.security.spec.ECParameterSpec)
            {
                ecParams = params;
                param = createKeyGenParamsJCE((java.security.spec.ECParameterSpec)params, random);
            }
            else if (params instanceof ECGenParameterSpec)
            {
                // For named-curve specs, ecParams and param are set inside initializeNamedCurve.
                initializeNamedCurve(((ECGenParameterSpec)params).getName(), random);
            }
            else if (params instanceof ECNamedCurveGenParameterSpec)
            {
                initializeNamedCurve(((ECNamedCurveGenParameterSpec)params).getName(), random);
            }
            else 
            {
                throw new InvalidAlgorithmParameterException("parameter object not a ECParameterSpec");
            }

            // engine.init runs after every successful branch so the engine uses the new
            // parameters; each branch that reaches here has set param.
            engine.init(param);
            initialised = true;
        }
    }
}
