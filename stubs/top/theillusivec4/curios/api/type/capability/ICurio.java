// Stand-in for Curios' curio interface: its drop rules.
package top.theillusivec4.curios.api.type.capability;

public interface ICurio {
    enum DropRule {
        DEFAULT, ALWAYS_DROP, ALWAYS_KEEP, DESTROY
    }
}
